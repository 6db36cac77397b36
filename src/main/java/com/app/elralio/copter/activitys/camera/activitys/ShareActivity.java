/*
 * Shows a grid of six share targets for one photo and posts the photo through ShareSDK to the
 * platform the user taps. onCreate initializes ShareSDK, sizes the window to a background bitmap
 * and fills the grid from two parallel arrays of icons and names. It then reads the photo path
 * from the intent, offers the Wi-Fi picker if the phone is on the camera network, and installs the
 * click listener. The platform callbacks of this PlatformActionListener turn each outcome into a
 * numeric message whose handler shows a toast.
 */
package com.app.elralio.copter.activitys.camera.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.camera.value.StaticValues;
import com.app.elralio.copter.app.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareActivity extends BaseActivity implements
        PlatformActionListener {
    private GridView gridView;
    private SimpleAdapter saImageItems;
    /**
     * Icons in grid order. Position i pairs with name[i] and with the platform that the click
     * listener picks for item id i, so reordering one of the three means reordering all of them.
     */
    private int[] image = {R.drawable.btn_share_weibo,
            R.drawable.btn_share_wechat, R.drawable.btn_share_moments,
            R.drawable.btn_share_qq, R.drawable.btn_share_facebook,
            R.drawable.btn_share_twitter};
    /**
     * Filled from R.array.share_name_list in onCreate; it needs at least as many entries as image,
     * or the loop below throws ArrayIndexOutOfBoundsException.
     */
    private String[] name = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 启用ShareSDK分享
        ShareSDK.initSDK(this);
        name = getResources().getStringArray(R.array.share_name_list);

        setContentView(R.layout.dialog_share_one_pic);
        // The decoded background image's width and height become the window size; for example, a
        // bitmap decoded at 600 by 400 gives a 600 by 400 window.
        Bitmap myBitmap = BitmapFactory.decodeResource(getResources(),
                R.mipmap.bg_share_one_pic);
        int height = myBitmap.getHeight();
        int width = myBitmap.getWidth();
        this.getWindow().setLayout(width, height);

        // gridView部分
        List<HashMap<String, Object>> shareList = new ArrayList<HashMap<String, Object>>();
        // Each map's keys match the from array given to SimpleAdapter below, which binds ItemImage
        // to imageView1 and ItemText to textView1.
        for (int i = 0; i < image.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ItemImage", image[i]);
            map.put("ItemText", name[i]);
            shareList.add(map);
        }
        // 生成适配器的ImageItem <====> 动态数组的元素，两者一一对应
        saImageItems = new SimpleAdapter(this,
                shareList,// 数据来源
                R.layout.dialog_share_one_pic_item,// item的XML实现
                // 动态数组与ImageItem对应的子项
                new String[]{"ItemImage", "ItemText"},

                // ImageItem的XML文件里面的一个ImageView,一个TextView ID
                new int[]{R.id.imageView1, R.id.textView1});

        this.gridView = (GridView) findViewById(R.id.share_gridView);
        gridView.setAdapter(saImageItems);

        Bundle bundle = this.getIntent().getExtras();
        // Used as is by every setImagePath call, with no directory prefix added, unlike the
        // preview screen.
        String picPath = bundle.getString("photoPath");
        switchWifi();
        shareOnePic(picPath);
    }

    /**
     * Opens the system Wi-Fi picker only when the radio is on and the SSID contains the camera's
     * name, so the user can join another network; in every other case it does nothing. Unlike
     * isWifiEnabled elsewhere, it checks only the radio state, not whether a connection exists.
     */
    public void switchWifi() {
        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // 仅wifi可用
        if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            String wifiId = wifiInfo != null ? wifiInfo.getSSID() : null;
            if (wifiId.contains(StaticValues.sBallCameraWifiSSID)) {
                Intent intent = new Intent();
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                startActivity(intent);

            }
        }
    }

    /**
     * 分享单独一张图片
     */
    public void shareOnePic(final String path) {
        // SimpleAdapter's item id equals the position, so arg3 values 0 to 5 follow the image and
        // name order: Weibo, WeChat, Moments, QQ, Facebook, Twitter.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // The wait toast is shown on every tap before any platform call, including for an
                // id outside 0 to 5, which otherwise does nothing.
                Toast.makeText(ShareActivity.this,
                        App.getInstance().getString(R.string.wait_a_sec),
                        Toast.LENGTH_SHORT).show();
                // 分享到新浪微博
                if ((int) arg3 == 0) {

                    // Weibo gets only text and image; the other targets also get a title.
                    ShareParams sp = new ShareParams();
                    sp.setText(getString(R.string.share_text));
                    sp.setImagePath(path);
                    Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                    // 设置分享事件回调
                    weibo.setPlatformActionListener(ShareActivity.this);
                    // 执行图文分享
                    weibo.share(sp);
                    // 发送到微信好友
                } else if ((int) arg3 == 1) {
                    ShareParams sp = new ShareParams();
                    // Both WeChat targets set SHARE_IMAGE so the image path goes out as a picture;
                    // the Weibo, QQ, Facebook and Twitter targets leave the share type unset.
                    sp.setShareType(Platform.SHARE_IMAGE);
                    sp.setTitle("title");
                    sp.setText(getString(R.string.share_text));
                    sp.setImagePath(path);

                    Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                    // 设置分享事件回调
                    wechat.setPlatformActionListener(ShareActivity.this);
                    // 执行图文分享
                    wechat.share(sp);
                } else if ((int) arg3 == 2) {
                    ShareParams sp = new ShareParams();
                    sp.setShareType(Platform.SHARE_IMAGE);
                    sp.setTitle("title");
                    sp.setText(getString(R.string.share_text));
                    sp.setImagePath(path);

                    Platform wechatMoments = ShareSDK
                            .getPlatform(WechatMoments.NAME);
                    // 设置分享事件回调
                    wechatMoments.setPlatformActionListener(ShareActivity.this);
                    // 执行图文分享
                    wechatMoments.share(sp);
                }
                // 发送到qq
                else if ((int) arg3 == 3) {
                    ShareParams sp = new ShareParams();
                    sp.setTitle("title");
                    sp.setText(getString(R.string.share_text));
                    sp.setImagePath(path);
                    Platform qq = ShareSDK.getPlatform(QQ.NAME);
                    // 设置分享事件回调
                    qq.setPlatformActionListener(ShareActivity.this);
                    // 执行图文分享
                    qq.share(sp);
                }
                // 发送到facebook
                else if ((int) arg3 == 4) {
                    ShareParams sp = new ShareParams();
                    sp.setTitle("title");
                    sp.setText(getString(R.string.share_text));
                    sp.setImagePath(path);
                    Platform facebook = ShareSDK.getPlatform(Facebook.NAME);
                    // 设置分享事件回调
                    facebook.setPlatformActionListener(ShareActivity.this);
                    // 执行图文分享
                    facebook.share(sp);
                }
                // 发送到twitter
                else if ((int) arg3 == 5) {
                    ShareParams sp = new ShareParams();
                    sp.setTitle("title");
                    sp.setText(getString(R.string.share_text));
                    sp.setImagePath(path);
                    Platform twitter = ShareSDK.getPlatform(Twitter.NAME);
                    // 设置分享事件回调
                    twitter.setPlatformActionListener(ShareActivity.this);
                    // 执行图文分享
                    twitter.share(sp);
                }
            }
        });
    }

    @Override
    public void onCancel(Platform arg0, int arg1) {
        // Cancel, completion and error all pass through the handler, so their toasts run from the
        // main thread's message queue.
        handler.sendEmptyMessage(7);
    }

    @Override
    public void onComplete(Platform arg0, int arg1,
                           HashMap<String, Object> arg2) {
        // Maps the finished platform back to codes 1 to 6 in grid order; a platform not listed
        // here sends no message.
        if (arg0.getName().equals(SinaWeibo.NAME)) {
            handler.sendEmptyMessage(1);
        } else if (arg0.getName().equals(Wechat.NAME)) {
            handler.sendEmptyMessage(2);
        } else if (arg0.getName().equals(WechatMoments.NAME)) {
            handler.sendEmptyMessage(3);
        } else if (arg0.getName().equals(QQ.NAME)) {
            handler.sendEmptyMessage(4);
        } else if (arg0.getName().equals(Facebook.NAME)) {
            handler.sendEmptyMessage(5);
        } else if (arg0.getName().equals(Twitter.NAME)) {
            handler.sendEmptyMessage(6);
        }

    }

    @Override
    public void onError(Platform arg0, int arg1, Throwable arg2) {
        arg2.printStackTrace();
        // Code 8 carries the exception message in obj, which handleMessage appends to the
        // share_failed text; a null message is shown as the text "null".
        Message msg = new Message();
        msg.what = 8;
        msg.obj = arg2.getMessage();
        handler.sendMessage(msg);
    }

    /**
     * Created during activity construction, so it is bound to the main thread's Looper. Codes 1 to
     * 6 mean success on a platform, 7 means cancelled and 8 means failed; other codes are ignored.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.shared_on_weibo),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.shared_on_wechat),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.shared_on_moments),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.shared_on_qq),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.shared_on_facebook),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.shared_on_twitter),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.stop_sharing), Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 8:
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.share_failed) + msg.obj,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
