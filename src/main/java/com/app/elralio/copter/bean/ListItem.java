/*
 * Describes one list row: left and right text, a right image URL, a flag for a right arrow,
 * separate click listeners for the left text, right text, arrow and image, and an int type code.
 * Every setter returns this, so a row is usually built in one chain, and anything not set stays
 * null or false.
 */
package com.app.elralio.copter.bean;

import android.view.View;

public class ListItem {

    /**
     * Type codes for setType: ITEM_TITLE is 0 and ITEM_INTRODUCE is 1; a new item starts as
     * ITEM_INTRODUCE. setType accepts any int without checking it against these two.
     */
    public static final int ITEM_TITLE = 0;
    public static final int ITEM_INTRODUCE = 1;

    private String leftText;
    private View.OnClickListener leftTextOnClickListener;

    private String rightText;
    private View.OnClickListener rightTextOnClickListener;

    /**
     * The arrow and image listeners are separate from the right-text listener, so a tap on each
     * part can do something different; any listener left unset stays null.
     */
    private View.OnClickListener rightArrowOnClickListener;
    private View.OnClickListener rightImageOnClickListener;

    private String rightImageUrl;

    /**
     * False by default, so a row shows no arrow unless setShowRightArrow(true) is called.
     */
    private boolean showRightArrow;

    private int type = ITEM_INTRODUCE;

    public String getLeftText() {
        return leftText;
    }

    public ListItem setLeftText(String leftText) {
        this.leftText = leftText;
        return this;
    }

    public View.OnClickListener getLeftTextOnClickListener() {
        return leftTextOnClickListener;
    }

    public ListItem setLeftTextOnClickListener(View.OnClickListener leftTextOnClickListener) {
        this.leftTextOnClickListener = leftTextOnClickListener;
        return this;
    }

    public String getRightText() {
        return rightText;
    }

    public ListItem setRightText(String rightText) {
        this.rightText = rightText;
        return this;
    }

    public View.OnClickListener getRightTextOnClickListener() {
        return rightTextOnClickListener;
    }

    public ListItem setRightTextOnClickListener(View.OnClickListener rightTextOnClickListener) {
        this.rightTextOnClickListener = rightTextOnClickListener;
        return this;
    }

    public View.OnClickListener getRightArrowOnClickListener() {
        return rightArrowOnClickListener;
    }

    public ListItem setRightArrowOnClickListener(View.OnClickListener rightArrowOnClickListener) {
        this.rightArrowOnClickListener = rightArrowOnClickListener;
        return this;
    }

    public View.OnClickListener getRightImageOnClickListener() {
        return rightImageOnClickListener;
    }

    public ListItem setRightImageOnClickListener(View.OnClickListener rightImageOnClickListener) {
        this.rightImageOnClickListener = rightImageOnClickListener;
        return this;
    }

    public String getRightImageUrl() {
        return rightImageUrl;
    }

    public ListItem setRightImageUrl(String rightImageUrl) {
        this.rightImageUrl = rightImageUrl;
        return this;
    }

    public boolean isShowRightArrow() {
        return showRightArrow;
    }

    public ListItem setShowRightArrow(boolean showRightArrow) {
        this.showRightArrow = showRightArrow;
        return this;
    }

    public int getType() {
        return type;
    }

    public ListItem setType(int type) {
        this.type = type;
        return this;
    }
}
