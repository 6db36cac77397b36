/*
 * Base for the app's dialogs. It keeps the owning Activity and an optional DialogMessage, and acts
 * as its own dismiss, click, touch and radio-group listener with do-nothing defaults. It also ties
 * its EventBus subscription to the dialog's lifecycle. Subclasses override the listener methods
 * and onEventMainThread, which EventBus calls on the main thread for each posted MessageEvent
 * while the dialog is registered.
 */
package com.app.elralio.copter.dialog.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import com.app.elralio.copter.bean.DialogMessage;
import com.app.elralio.copter.event.MessageEvent;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

/**
 * Description: Dialog的基类
 */
public class BaseDialog extends Dialog implements DialogInterface.OnDismissListener,View.OnClickListener,View.OnTouchListener,RadioGroup.OnCheckedChangeListener{
    protected Activity context;
    protected DialogMessage message;
    public BaseDialog(Context context) {
        super(context);
        // The cast means the context must be an Activity; any other Context throws
        // ClassCastException.
        this.context = (Activity) context;
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = (Activity) context;
    }



    public BaseDialog(Context context,int themeResId, DialogMessage message) {
        super(context, themeResId);
        this.context = (Activity) context;
        this.message = message;
        // Only this constructor stores a message and calls init, so dialogs built with the others
        // get neither the outside-touch setting nor the dismiss listener.
        init();
    }

    protected BaseDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        // Leaves both context and message null.
        super(context, cancelable, cancelListener);
    }

    protected void init(){
        if (message != null){
            setCanceledOnTouchOutside(message.isCanceledOnTouchOutside());
            setOnDismissListener(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens on first show; onStop, which every dismissal calls whatever
        // dismiss listener is set, unregisters.
        registerEventBus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unRegisterEventBus();
        LogUtils.d("unregister dialogEventBus");
    }

    /**
     * 以下常用的EventBus处理
     * @param event
     */
    public void onEventMainThread(MessageEvent event){

    }

    protected void registerEventBus(){
        EventBus.getDefault().register(this);
        LogUtils.d("register dialogEventBus");
    }

    protected void unRegisterEventBus(){
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so the view's own handling still runs.
        return false;
    }
}
