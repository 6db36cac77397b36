/*
 * Process-wide static settings and small view helpers. addRateX and addRateY scale layout sizes by
 * the shared rateX and rateY factors. setImageView and getTextView build padding-free views for
 * callers that position them by hand. The static fields are shared state that other classes set
 * and read; this class never assigns rateX, rateY, width, height or MyProdList.
 */
package com.app.elralio.copter.utils;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.elralio.copter.activitys.AtyProdDetial;
import com.app.elralio.copter.widget.FloProdItem;

import java.util.List;

/**
 * 各种全局设定
 */
public class GlobalClass {

    public static List<FloProdItem> MyProdList;
    public static final String DataPath = "/sdcard/Lingo";
    public static float rateX;        //用于固件工单图片缩放的比例值
    public static float rateY;
    public static int width;        //表示固件工单舞台的宽度和高度
    public static int height;

    public static final String sIniFile = "userdata.ini";        //用来保存Ini值的文件
    public static final String LoginIP = "test.copter.example";    //登录服务器地址

    public static final String ServerIP = "test.copter.example:8082";    //基础服务器地址

    /**
     * Rounds half up by adding 0.5 before the int cast. With rateX 0.75, width 6 gives 4.5, then
     * 5.0, so 5; width 3 gives 2.25, then 2.75, so 2. While rateX is still 0, every result is 0.
     */
    public static int addRateX(int iWidth) {
        int iRet = (int) (iWidth * rateX + 0.5);
        return iRet;
    }

    public static int addRateY(int iHeight) {
        int iRet = (int) (iHeight * rateY + 0.5);
        return iRet;
    }

    /**
     * Returns the drawable's intrinsic width, or -1 if it has none. getDrawable() must be
     * non-null, which views built with isBackgrd true do not satisfy.
     */
    public static int GetImgWidth(ImageView iImageView) {
        return iImageView.getDrawable().getIntrinsicWidth();
    }

    public static int GetImgHeight(ImageView iImageView) {
        return iImageView.getDrawable().getIntrinsicHeight();
    }

    public static int currItemIndex = 0;

    public static ImageView setImageView(int iResId, ImageView.ScaleType scaleType, Activity iActivity) {
        return setImageView(iResId, scaleType, false, iActivity);
    }

    /**
     * isBackgrd chooses between the background, which stretches to the view bounds and ignores
     * scaleType, and the image drawable, which scaleType positions.
     */
    public static ImageView setImageView(int iResId, ImageView.ScaleType scaleType, boolean isBackgrd, Activity iActivity) {
        ImageView iBaseImage = new ImageView(iActivity);
        if (isBackgrd) {
            iBaseImage.setBackgroundResource(iResId);
        } else {
            iBaseImage.setImageResource(iResId);
        }

        iBaseImage.setScaleType(scaleType);

        //去掉ImageView的内边距
        iBaseImage.setPadding(0, 0, 0, 0);

        return iBaseImage;
    }

    public static TextView getTextView(String str, int textSize, int textColor, int iGravity, AtyProdDetial iActivity) {
        TextView textView = new TextView(iActivity);
        textView.setText(str);
        textView.setTextColor(textColor);
        // The int widens to the float setTextSize overload, so textSize is read as sp.
        textView.setTextSize(textSize);
        textView.setGravity(iGravity);

        //去掉TextView的内边距
        textView.setPadding(0, 0, 0, 0);

        return textView;
    }

}
