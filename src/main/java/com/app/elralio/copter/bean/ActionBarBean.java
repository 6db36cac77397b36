/*
 * Holds what an action bar shows and does: a title, an int for each of two buttons and a click
 * listener for each button. build() hands out a fresh instance, and every setter returns that same
 * object so a whole bar can be described in one chain.
 */
package com.app.elralio.copter.bean;

import android.view.View;

public class ActionBarBean {
    private String title;
    /**
     * Both button ints start at 0 and both listeners at null until set; nothing here checks the
     * values before they are handed back.
     */
    private int leftButton;
    private int rightButton;
    private View.OnClickListener leftButtonClickListener;
    private View.OnClickListener rightButtonClickListener;

    /**
     * Private, so instances come only from build(); each call yields a new object and none is
     * shared between bars.
     */
    private ActionBarBean() {
    }

    public static ActionBarBean build() {
        return new ActionBarBean();
    }

    public String getTitle() {
        return title;
    }

    public ActionBarBean setTitle(String title) {
        this.title = title;
        return this;
    }

    public int getLeftButton() {
        return leftButton;
    }

    public ActionBarBean setLeftButton(int leftButton) {
        this.leftButton = leftButton;
        return this;
    }

    public int getRightButton() {
        return rightButton;
    }

    public ActionBarBean setRightButton(int rightButton) {
        this.rightButton = rightButton;
        return this;
    }

    public View.OnClickListener getLeftButtonClickListener() {
        return leftButtonClickListener;
    }

    public ActionBarBean setLeftButtonClickListener(View.OnClickListener leftButtonClickListener) {
        this.leftButtonClickListener = leftButtonClickListener;
        return this;
    }

    public View.OnClickListener getRightButtonClickListener() {
        return rightButtonClickListener;
    }

    public ActionBarBean setRightButtonClickListener(View.OnClickListener rightButtonClickListener) {
        this.rightButtonClickListener = rightButtonClickListener;
        return this;
    }
}
