/*
 * Collects what a dialog needs: a message, a title, captions and click listeners for left, right
 * and center buttons, a flag for cancelling on an outside touch and two flags named
 * isAutoConnectBt and isAutoSearchBt. Every setter returns this, so a dialog can be described by
 * chaining calls on the empty constructor or by starting from the seven-argument one and adding
 * the rest.
 */
package com.app.elralio.copter.bean;

import android.view.View;

public class DialogMessage {
    private String message;
    private String title;
    private String btnLeftTitle;
    private String btnRightTile;
    /**
     * Read back through isCanceledOnTouchOutside; false unless the seven-argument constructor or
     * the setter sets it.
     */
    private boolean canceledOnTouchOutside;
    private View.OnClickListener btnLeftListener;
    private View.OnClickListener btnRightListener;
    private View.OnClickListener btnCenterListener;
    private String btnCenterTitle;
    /**
     * Both flags start false and change only through setIsAutoConnectBt and setIsAutoSearchBt,
     * which return this.
     */
    private boolean isAutoConnectBt = false;
    private boolean isAutoSearchBt = false;

    /**
     * Fills message, title, left and right captions and listeners, and the outside-touch flag; the
     * center caption and listener stay null and both auto flags stay false until their setters are
     * called. The left caption arrives as btnLeftTile and is stored in btnLeftTitle.
     */
    public DialogMessage(String message, String title, String btnLeftTile, String btnRightTile,
                         View.OnClickListener btnLeftListener, View.OnClickListener btnRightListener,
                         boolean canceledOnTouchOutside) {
        this.message = message;
        this.title = title;
        this.btnLeftTitle = btnLeftTile;
        this.btnRightTile = btnRightTile;
        this.btnLeftListener = btnLeftListener;
        this.btnRightListener = btnRightListener;
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    /**
     * Starts with every String and listener null and every boolean false, for building entirely by
     * chained setters.
     */
    public DialogMessage() {
    }

    public String getMessage() {
        return message;
    }

    public DialogMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public DialogMessage setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getBtnRightTile() {
        return btnRightTile;
    }

    public DialogMessage setBtnRightTile(String btnRightTile) {
        this.btnRightTile = btnRightTile;
        return this;
    }

    public View.OnClickListener getBtnLeftListener() {
        return btnLeftListener;
    }

    public DialogMessage setBtnLeftListener(View.OnClickListener btnLeftListener) {
        this.btnLeftListener = btnLeftListener;
        return this;
    }

    public View.OnClickListener getBtnRightListener() {
        return btnRightListener;
    }

    public DialogMessage setBtnRightListener(View.OnClickListener btnRightListener) {
        this.btnRightListener = btnRightListener;
        return this;
    }

    public boolean isCanceledOnTouchOutside() {
        return canceledOnTouchOutside;
    }

    public DialogMessage setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public String getBtnCenterTitle() {
        return btnCenterTitle;
    }

    public DialogMessage setBtnCenterTitle(String btnCenterTitle) {
        this.btnCenterTitle = btnCenterTitle;
        return this;
    }

    public View.OnClickListener getBtnCenterListener() {
        return btnCenterListener;
    }

    public DialogMessage setBtnCenterListener(View.OnClickListener btnCenterListener) {
        this.btnCenterListener = btnCenterListener;
        return this;
    }

    public String getBtnLeftTitle() {
        return btnLeftTitle;
    }

    public DialogMessage setBtnLeftTitle(String btnLeftTitle) {
        this.btnLeftTitle = btnLeftTitle;
        return this;
    }

    public boolean isAutoConnectBt() {
        return isAutoConnectBt;
    }

    public DialogMessage setIsAutoConnectBt(boolean autoConnectBt) {
        isAutoConnectBt = autoConnectBt;
        return this;
    }

    public boolean isAutoSearchBt() {
        return isAutoSearchBt;
    }

    public DialogMessage setIsAutoSearchBt(boolean autoSearchBt) {
        isAutoSearchBt = autoSearchBt;
        return this;
    }
}
