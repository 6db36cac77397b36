/*
 * Base for background workers: unless initExecutorService is overridden, constructing an instance
 * submits the object itself to its own single-thread executor, so run() starts on a worker thread.
 * All instances share one static queue of Type items.
 */
package com.app.elralio.copter.thread.base;

import com.app.elralio.copter.bean.thread.Type;
import com.lidroid.xutils.util.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class BaseThread implements Runnable {

	/**
	 * 数据库操作队列
	 */
	public static LinkedBlockingQueue<Type> DB_queue = new LinkedBlockingQueue<Type>();

	/**
	 * 单线程线程池
	 */
	protected ExecutorService service;

	/**
	 * 输出Log时用的tag
	 */
	protected String TAG = this.getClass().getName();

	/**
	 * 标志线程终结用的flag
	 */
	public boolean flag = true;

	@Override
	public void run() {

	}

	/**
	 * This runs before a subclass's constructor body and field initializers, so an overriding
	 * run() may start before those fields are set.
	 */
	public BaseThread() {
		initExecutorService();
		LogUtils.d("" + TAG + "");
	}

	/**
	 * 初始化线程池并在其中执行自身
	 */
	protected void initExecutorService() {
		service = Executors.newSingleThreadExecutor();
		service.execute(this);
	}

}
