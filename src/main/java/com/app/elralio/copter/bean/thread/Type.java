/*
 * Pairs a request code with an argument object. index takes one of the codes declared here, and
 * arg carries whatever that request needs, typed only as Object.
 */
package com.app.elralio.copter.bean.thread;

public class Type {
    /**
     * 将对象bean以object 元素的方式保存
     */
    public static final int DB_SAVE_BEAN = 1000;
    /**
     * 通过user id查找 ,并返回一个 LIST<T> 集合
     */
    public static final int LIST_BEAN_BY_USER_ID = 1001;
    /**
     * 保存飞行器参数设置
     */
    public static final int SAVE_COPTER_SETTING = 1002;
    /**
     * 读取飞行器参数设置
     */
    public static final int READ_COPTER_SETTING = 1003;
    /**
     * 查询用户好友与飞行记录信息
     */
    public static final int GET_FRIENDS_INFO = 1004;

    public int index;
    public Object arg;
    public Type(int index, Object arg) {
        this.index = index;
        this.arg = arg;
    }
}
