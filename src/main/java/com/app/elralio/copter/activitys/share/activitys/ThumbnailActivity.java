/*
 * Shows a grid of photo and video thumbnails taken either from a local folder or from a camera
 * reached over Wi-Fi, and lets the user pick items to download or delete. The shared Vector
 * mPhotoesListFromBallCamera holds the current items. loadLocalFloderData or
 * reflushListFromBallCamara replaces it, then initThumnailGrid builds a fresh MyAdapter over it
 * and calls reFlush, which matches the buttons and adapter to the isCamera and isFirstStep flags.
 * A bound DownloadService takes the chosen items; it is paused when camera mode opens and
 * restarted when each camera listing returns. Its unfinished count reaches the counter view
 * through the binder on connect and through a broadcast afterwards.
 */
package com.app.elralio.copter.activitys.share.activitys;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.share.previewer.MsgPreviewer;
import com.app.elralio.copter.activitys.share.service.DMission;
import com.app.elralio.copter.activitys.share.service.DownloadService;
import com.app.elralio.copter.activitys.share.value.StaticValues;
import com.app.elralio.copter.utils.CameraUtil;
import com.app.elralio.copter.utils.GsonUtil;
import com.app.elralio.copter.utils.PreferenceUtil;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

/**
 * The activity is the click listener for every button and dispatches in onClick by view id.
 * Leaving through back, the back-to-main button or onDestroy goes through stopDownloadService.
 */
public class ThumbnailActivity extends BaseActivity implements View.OnClickListener {

    //the adapter for the thumbgrid.
    public MyAdapter myAdapter;

    //the flag of ball camera is working or not status
    //true: in camera status; false: in locafolder status
    boolean isCamera = false;
    //is in the first step or second step.
    boolean isFirstStep = true;
    /**
     * Set true on every camera button press. The first successful listing after that shows the
     * connect toast and clears it, so later reloads stay quiet.
     */
    boolean isFirstEnterCameraMode = true;

    /**
     * Created in initClickEvents. Only message what == 2 is handled, and it reloads the camera
     * listing; the delete callbacks post it.
     */
    public Handler mHandler;
    /**
     * Number of camera delete requests still awaiting a reply. It is set before the requests go
     * out, each success or failure callback decrements it, and reaching zero schedules the reload.
     */
    public int mDeletingPhotoesSum = 0;
    /**
     * Delay in milliseconds between the last delete reply and the listing reload, passed to
     * sendEmptyMessageDelayed.
     */
    public int reflushInterval = 700;
    /**
     * Holds the grid items for whichever source is shown, local files included. The adapter reads
     * this field on every call, so assigning a new Vector and notifying is enough to change what
     * the grid shows. onClick treats null as still loading.
     */
    Vector<MsgPreviewer> mPhotoesListFromBallCamera = null;
    // UI widgets
    private GridView mGridview;
    // down
    private ImageButton btLocalFolder;
    private ImageButton btCamera;
    private TextView btMore;
    private ImageButton btCancel;
    private ImageButton btDownloadMe;
    private ImageButton btDelete;
    /**
     * Shows how many download missions are neither finished nor failed.
     */
    private TextView mDownloadingSum;

    /**
     * Rebuilt on each initThumnailGrid and read by getView for every cell.
     */
    private DisplayImageOptions displayOptions;

    /**
     * Null until onServiceConnected runs. addDownloadTask, openCameraModel and both camera listing
     * callbacks dereference it without a check, so they need the binding to have completed.
     */
    private DownloadService.MyDownloadBinder mDownloadService = null;
    private myReceiver mBroDownDetailsReceiver = null;
    private IntentFilter filterDownloadReceiver;

    /**
     * stopDownloadService sets this to null after unbinding, so a second call skips the unbind.
     */
    private ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDownloadService = (DownloadService.MyDownloadBinder) service;

            // Fills the counter right away from the binder so it is correct before any broadcast
            // arrives.
            List<DMission> list = mDownloadService.getOperatingMissionsList();
            reFlushDownloadingSum(list);
        }

        // Clearing the binder makes reFlushDownloadingNum fall back to "0" and makes
        // stopDownloadService skip its cleanup.
        public void onServiceDisconnected(ComponentName name) {
            mDownloadService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Widgets must be found before click events and the grid use them. Binding is
        // asynchronous, so mDownloadService is still null when the local folder is loaded here.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_thumbnail);
        initBaseWidges();
        initClickEvents();
        startDownloadService();
        RegisteDownloadingDetailsReceiver();
        loadLocalFloderData();
        LogUtils.d("hello! ===");
    }

    private void loadLocalFloderData() {
        findViewById(R.id.tvFailConnectTip).setVisibility(View.INVISIBLE);
        mPhotoesListFromBallCamera = new Vector<>();

        File dirPath = new File(StaticValues.sElralioRealPhotoDirPath);
        // listFiles returns null when the path is not a readable directory. The grid then shows an
        // empty list and the empty-album toast appears.
        File[] imageFiles = dirPath.listFiles();
        if (imageFiles != null) {
            for (File tempFile : imageFiles) {
                // Files containing ".JPG" or ".MOV" will be displayed in the grid, excluding those which contain
                // the ".ElralioTempFile" words
                if ((tempFile.getName().indexOf(".JPG") >= 0 || tempFile.getName().indexOf(".MOV") >= 0)
                        && tempFile.getName().indexOf(".ElralioTempFile") == -1) {
                    //local image file path, need to add the flag:file://
                    MsgPreviewer mp = new MsgPreviewer("file://" + tempFile.getAbsolutePath());
                    mPhotoesListFromBallCamera.add(mp);
                }
            }
        }
        // The grid and adapter are rebuilt even for an empty list, so any old camera items
        // disappear.
        initThumnailGrid();
        if (mPhotoesListFromBallCamera.size() == 0) {
            ToastUtil.showLongToast(this, "本地相册没有照片");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Back is routed to stopDownloadService, which also finishes the activity.
     */
    @Override
    public void onBackPressed() {
        stopDownloadService();
    }

    /**
     * init the widges in the Acitvity
     */
    private void initBaseWidges() {
        mGridview = (GridView) findViewById(R.id.mPreviewGridview);
        // the downloading missions counter
        mDownloadingSum = (TextView) findViewById(R.id.icDownloadingNum);
        //the switcher between local-fold or download,because in the android java we only can set the onclick event to
        // the whole layout,but can't set for the external img button we must use background replace..
        btLocalFolder = (ImageButton) findViewById(R.id.btLocalFloder);
        btCamera = (ImageButton) findViewById(R.id.btCamera);
        //up the grid,1:more button 2:cancle button
        btCancel = (ImageButton) findViewById(R.id.btCancel);
        btDownloadMe = (ImageButton) findViewById(R.id.btDownloadMe);
        btDelete = (ImageButton) findViewById(R.id.btDelete);

        btMore = (TextView) findViewById(R.id.btMore);
        // Called before the service binds, so the counter starts at "0".
        reFlushDownloadingNum(0);

    }

    /**
     * regist the click events for the widgets
     */
    public void initClickEvents() {
        findViewById(R.id.btLocalFloder).setOnClickListener(this);
        // camera switcher
        findViewById(R.id.btCamera).setOnClickListener(this);
        //right up-view buttons
        findViewById(R.id.btMore).setOnClickListener(this);
        findViewById(R.id.btCancel).setOnClickListener(this);
        findViewById(R.id.btDownloadMe).setOnClickListener(this);
        findViewById(R.id.btDelete).setOnClickListener(this);

        //registe the clicked event for backtomaindlg and downloadlist changer buttons
        findViewById(R.id.btBackToMainDlg).setOnClickListener(this);
        findViewById(R.id.btDownloadingMissionList).setOnClickListener(this);

        // Runs on the main thread, so the reload posted from the HTTP callbacks touches views on
        // the UI thread.
        mHandler = new Handler() {
            public void handleMessage(Message pMsg) {
                switch (pMsg.what) {
                    case 2: //redeleting count sum's message
                        reflushListFromBallCamara();
                        break;
                }
                super.handleMessage(pMsg);
            }
        };
    }

    /**
     * reflush the user interface according to current status: 1.current under
     * camera or localFolder status; 2.current under first step or second
     * step;
     */
    public void reFlush() {
        // isCamera selects which tab button looks pressed and which mode the adapter is told.
        // isFirstStep false means selection mode.
        if (!isCamera) {
            btLocalFolder.setBackgroundResource(R.mipmap.btn_actionbar_button_clicked);
            btCamera.setBackgroundResource(R.mipmap.btn_actionbar_button_noclick);
            setInLocalFolderMode();
        } else {
            btLocalFolder.setBackgroundResource(R.mipmap.btn_actionbar_button_noclick);
            btCamera.setBackgroundResource(R.mipmap.btn_actionbar_button_clicked);
            setInCameraMode();
        }

        if (isFirstStep) {
            // Going back to browsing clears every selection flag, so a later selection starts
            // empty.
            resetChoose();
            setBanChoose();
            btCancel.setVisibility(View.GONE);
            btDownloadMe.setVisibility(View.GONE);
            btDelete.setVisibility(View.GONE);
            btMore.setVisibility(View.VISIBLE);
        } else {
            // In selection mode the download button appears only for camera items; local items
            // offer only cancel and delete.
            setCanChoose();
            btMore.setVisibility(View.GONE);
            if (isCamera) {
                btCancel.setVisibility(View.VISIBLE);
                btDownloadMe.setVisibility(View.VISIBLE);
                btDelete.setVisibility(View.VISIBLE);
            } else {
                btDownloadMe.setVisibility(View.GONE);
                btCancel.setVisibility(View.VISIBLE);
                btDelete.setVisibility(View.VISIBLE);
            }
        }
        // Redraws the cells so getView shows or hides the choose markers for the new step.
        myAdapter.notifyDataSetChanged();
    }

    /**
     * notify the download service to add the download missions from the
     * thumnail grid.
     */
    public void addDownloadTask(Vector<MsgPreviewer> toDownloadTasks) {
        // Needs mDownloadService bound; the chosen MsgPreviewer objects are handed over as they
        // are.
        mDownloadService.addRealDownloadMissions(toDownloadTasks);
    }

    /**
     * switch the adapter to local floder mode
     */
    public void setInLocalFolderMode() {
        // Only the adapter's mode string changes here; the grid is redrawn later by reFlush.
        if (myAdapter != null) {
            myAdapter.setLoaclFolderMode();
        }
    }

    /**
     * switch the adapter to camera mode
     */
    public void setInCameraMode() {
        if (myAdapter != null) {
            myAdapter.setCameraMode();
        }
    }

    /**
     * reflush the downloading nums from the mission list.
     *
     * @param currNum 当前的下载任务数量
     */
    public void reFlushDownloadingNum(int currNum) {
        // Shows the given number only while the service is bound; otherwise it shows "0".
        if (mDownloadService != null) {
            String s = String.valueOf(currNum);
            mDownloadingSum.setText(s);
        } else {
            mDownloadingSum.setText("0");
        }
    }


    /**
     * reset the previewer thumnails status,especially for the chooesed status
     */
    public void resetChoose() {
        // Clears the flags on the items of the current list and redraws.
        myAdapter.resetChooesedItems();
        myAdapter.notifyDataSetChanged();
    }

    /**
     * set the adapter can be choosen
     */
    public void setCanChoose() {
        myAdapter.setisCanChoose(true);
    }

    /**
     * set the adapter can not be choosen
     */
    public void setBanChoose() {
        myAdapter.setisCanChoose(false);
    }

    /**
     * get the choosed task from the Thumbnail grid.
     */
    public Vector<MsgPreviewer> getChoosedTasks() {
        // The chosen items come from getChoosedItem, in grid order.
        Vector<MsgPreviewer> choosedTasks = new Vector<MsgPreviewer>();
        return this.getChoosedItem();
    }

    /**
     * Dispatches on resultCode alone. HAD_SWITCH_WIFI, returned after StepsActivity (request 1),
     * opens camera mode. NEED_UPDATE_LIST, returned after the image pager (request 0), reloads
     * whichever source is current.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == StaticValues.HAD_SWITCH_WIFI) {
            openCameraModel();
        } else if (resultCode == StaticValues.NEED_UPDATE_LIST) {
            ToastUtil.showLongToast(this, "有文件发生了修改\n\n正在重新刷新界面..");
            if (!isCamera) {
                loadLocalFloderData();
            } else {
                reflushListFromBallCamara();
            }
        }
    }


    /**
     * True only when the Wi-Fi radio is enabled and the Wi-Fi network info reports a connection.
     * An enabled but unconnected radio gives false.
     */
    public boolean isWifiEnabled() {
        boolean wifiDeviceEnable = false;
// 获取WifiManager
        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
// 判断wifi是否开启
        if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context
                    .CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager
                    .TYPE_WIFI);
            wifiDeviceEnable = activeNetInfo.isConnected();
        }
        return wifiDeviceEnable;
    }

    /**
     * open the camera model: pause the downloading missions and reload the
     * file list from the ball camera.
     */
    public void openCameraModel() {
        // Downloads are paused while the camera is listed; both listing callbacks restart them.
        mDownloadService.pauseDowningMissions();
        findViewById(R.id.tvFailConnectTip).setVisibility(View.INVISIBLE);
        // 显示加载框
        findViewById(R.id.pbLoadingBar).setVisibility(View.VISIBLE);
        // The mode flag and buttons switch before any data arrives. The loading bar stays until a
        // callback hides it.
        isCamera = true;
        reFlush();

        // An empty list keeps old local thumbnails from showing under the camera tab while the
        // request runs.
        mPhotoesListFromBallCamera = new Vector<MsgPreviewer>();
        myAdapter.notifyDataSetChanged();

        ToastUtil.showShortToast(this, "Connecting...");

        reflushListFromBallCamara();
    }

    @Override
    public void onClick(View v) {
        // Several cases check mPhotoesListFromBallCamera for null and show the still-reading toast
        // instead of acting.
        switch (v.getId()) {
            //to local img show layout
            case R.id.btLocalFloder:
                // reFlush switches the buttons, then loadLocalFloderData rebuilds the adapter,
                // which calls reFlush again with the same flags.
                if (mPhotoesListFromBallCamera != null) {
                    isCamera = false;
                    reFlush();
                    loadLocalFloderData();
                    resetChoose();
                } else {
                    ToastUtil.showShortToast(this, R.string.toast_reading_ballcamera);
                }
                break;
            //to camera img show layout
            case R.id.btCamera:
                // With the phone already on a network whose SSID contains the camera SSID, camera
                // mode opens directly. Otherwise StepsActivity starts with request 1, and its
                // HAD_SWITCH_WIFI result opens camera mode in onActivityResult.
                isFirstEnterCameraMode = true;
                if (isWifiEnabled()) {
                    WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = wifiMgr.getConnectionInfo();
                    String wifiId = null;
                    if (info != null) {
                        wifiId = info.getSSID();
                    }


                    // contains also matches when WifiInfo.getSSID wraps the name in double quotes,
                    // as it does for UTF-8 names.
                    if (wifiId != null && wifiId.contains(StaticValues.sBallCameraWifiSSID)) {
                        openCameraModel();
                    } else {
                        Intent intent = new Intent(ThumbnailActivity.this, StepsActivity
                                .class);
                        startActivityForResult(intent, 1);
                    }
                } else {
                    Intent intent = new Intent(ThumbnailActivity.this, StepsActivity
                            .class);
                    startActivityForResult(intent, 1);
                }
                break;
            //up buttons
            case R.id.btCancel:
                // Returns to browsing; reFlush clears the selection and hides the action buttons.
                isFirstStep = true;
                reFlush();
                break;

            case R.id.btDownloadMe:
                // The selection is cleared after queueing, but selection mode stays on. With
                // nothing chosen, nothing is sent to the service.
                Vector<MsgPreviewer> tempV = this.getChoosedTasks();
                if (tempV.size() > 0) {
                    addDownloadTask(tempV);
                    ToastUtil.showLongToast(this, R.string.toast_downloading);
                }
                this.resetChoose();
                break;


            case R.id.btDelete:
                Vector<MsgPreviewer> tempV2 = getChoosedTasks();
                if (tempV2.size() > 0) {
                    //if currently in camera mode,so use the http get to delete the img
                    if (isCamera) {
                        // The counter is set to the number of requests before any is sent, so
                        // replies can count down to zero. Each item becomes its own HTTP request.
                        mDeletingPhotoesSum = tempV2.size();
                        for (int count = 0; count < tempV2.size(); count++) {
                            deleteItemsInBallCamera(tempV2.elementAt(count).getURL());
                        }
                    } else {
                        // Local deletes run synchronously, so the folder can be reloaded right
                        // after the loop.
                        for (int count = 0; count < tempV2.size(); count++) {
                            deleteItemsInLocalFolder(tempV2.elementAt(count).getURL());
                        }
                        ToastUtil.showLongToast(this, "成功删除" + tempV2.size() + "个本地文件");
                        loadLocalFloderData();
                    }
                } else {
                    ToastUtil.showShortToast(this, R.string.toast_no_items_be_choosed);
                }

                break;
            case R.id.btMore:
                if (mPhotoesListFromBallCamera != null) {
                    // Enters selection mode, where item clicks toggle selection instead of opening
                    // the pager.
                    isFirstStep = false;
                    reFlush();
                } else {
                    ToastUtil.showShortToast(this, R.string.toast_reading_ballcamera);
                }
                break;

            // Cleans up the service binding and finishes, the same as pressing back.
            case R.id.btBackToMainDlg:
                stopDownloadService();
                break;

            // Opens the download mission list without changing the current grid.
            case R.id.btDownloadingMissionList:
                if (mPhotoesListFromBallCamera != null) {
                    Intent intent = new Intent(ThumbnailActivity.this, DownloadActivity.class);
                    startActivity(intent);
                } else {
                    ToastUtil.showShortToast(this, R.string.toast_reading_ballcamera);
                }
                break;

        }
    }


    //delete the files in the localfolder
    public void deleteItemsInLocalFolder(String URL) {
        //inorder to strip the file:// string
        URL = URL.substring(7, URL.length());
        File file = new File(URL);
        // Missing paths and directories are left alone.
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }




    //delete the item's image in the ball camera
    public void deleteItemsInBallCamera(final String URL) {
        /**
         * the deleting operator is normally operated by elralio's ball camera
         */
        ToastUtil.showLongToast(this, "2131231221" + URL + "....");
        // The camera deletes a file when its URL is requested with act=rm.
        LogUtils.d("deleted image url:" + URL + "?act=rm");
        HttpUtils httpUtils = new HttpUtils();
        // Video URLs carry "?act=thm" for thumbnails, so it is removed before "?act=rm" is added;
        // e.g. ".../A.MOV?act=thm" becomes ".../A.MOV?act=rm" and ".../B.JPG" becomes
        // ".../B.JPG?act=rm".
        httpUtils.send(HttpRequest.HttpMethod.GET, URL.replace("?act=thm", "") + "?act=rm", new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                ToastUtil.showLongToast(getApplicationContext(), URL + "2131231220");
                // Success and failure both count down, so the reload is posted once, after the
                // last reply, whatever the outcome. The clamp keeps the counter from going below
                // zero.
                mDeletingPhotoesSum--;
                if (mDeletingPhotoesSum <= 0) {
                    mDeletingPhotoesSum = 0;
                    ToastUtil.showLongToast(getApplicationContext(), R.string.toast_all_deleted_and_reflush_myface);
                    // Posts message 2 after reflushInterval ms so the grid reloads from the camera
                    // on the main thread.
                    mHandler.sendEmptyMessageDelayed(2, reflushInterval);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                ToastUtil.showLongToast(getApplicationContext(), URL + "2131231219");
                mDeletingPhotoesSum--;
                if (mDeletingPhotoesSum <= 0) {
                    mDeletingPhotoesSum = 0;
                    ToastUtil.showLongToast(getApplicationContext(), R.string.toast_all_deleted_and_reflush_myface);
                    mHandler.sendEmptyMessageDelayed(2, reflushInterval);
                }
            }
        });
    }

    /**
     * regist the elralio broadcast,to reflush the downloadingnum when the
     * downloading status have changed.
     */
    public void RegisteDownloadingDetailsReceiver() {
        // broaddcast
        mBroDownDetailsReceiver = new myReceiver();
        // Listens for the single action the receiver checks. The registration is undone only in
        // stopDownloadService, and only when the service is bound.
        filterDownloadReceiver = new IntentFilter();
        filterDownloadReceiver.addAction("com.elralio.downloadingdetails");
        registerReceiver(mBroDownDetailsReceiver, filterDownloadReceiver);
    }

    /**
     * start the download service to manage the download operations,and then
     * will registe the conn to operating the download service's action.
     */
    public void startDownloadService() {
        // Starting the service before binding keeps it running after this activity unbinds.
        // BIND_AUTO_CREATE creates it if needed.
        Intent ittService = new Intent(this, DownloadService.class);
        startService(ittService);

        bindService(ittService, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * unregister the receiver, unbind the download service and finish the
     * activity.
     */
    public void stopDownloadService() {
        // Cleanup runs only while the service is bound, and conn is set to null afterwards.
        // Repeated calls, such as back and then onDestroy, skip it, while finish is called every
        // time.
        if (conn != null && mDownloadService != null) {
            if (mBroDownDetailsReceiver != null) {
                unregisterReceiver(mBroDownDetailsReceiver);
                mBroDownDetailsReceiver = null;
            }
            if (conn != null) {
                unbindService(conn);
                conn = null;
            }
            System.gc();
        }
        this.finish();
    }

    /**
     * Also runs cleanup when the activity is destroyed without going through back.
     */
    protected void onDestroy() {
        super.onDestroy();
        stopDownloadService();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Cleans up on the back key and still passes the event on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopDownloadService();
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * get the current chooesed objects.
     */
    public Vector<MsgPreviewer> getChoosedItem() {
        // Requires myAdapter to exist, which is true once initThumnailGrid has run.
        return (myAdapter.getChoosedItems());
    }

    /*
     * reload the file list from the ball camera.
     */
    public void reflushListFromBallCamara() {
        // Clears the HTTP cache so the listing is fetched from the camera again instead of reusing
        // an earlier response.
        HttpUtils.sHttpCache.clear();
        // Asks the camera for all resource types. The callbacks hide the loading bar and end by
        // restarting downloads.
        CameraUtil.newInstance().getResource(Objects.requireNonNull(CameraUtil.newInstance()).new
                CameraResultCallBack(CameraUtil.Type.all) {
            @Override
            public void onSuccess(List<String> resultList) {
                findViewById(R.id.tvFailConnectTip).setVisibility(View.INVISIBLE);
                // 隐藏对话框
                findViewById(R.id.pbLoadingBar).setVisibility(View.INVISIBLE);
                // If the user switched back to local mode while the request ran, the result is
                // dropped, but downloads are still restarted below.
                if (isCamera) {
                    {
                        // 获取图片前缀
                        if (resultList.size() > 0) {
                            // Keeps the first URL up to and including its last "/", e.g.
                            // "x/DCIM/A.JPG" gives "x/DCIM/". An empty result leaves the old
                            // prefix.
                            StaticValues.sBallCameraImagesIPAdress = resultList.get(0)
                                    .substring(0, resultList.get(0).lastIndexOf("/") + 1);
                        }
                        // 显示进入相机模式提示
                        if (isFirstEnterCameraMode) {
                            isFirstEnterCameraMode = false;
                            ToastUtil.showLongToast(getApplicationContext(), R.string.toast_ballcamera_connect_succ);
                        }
                    }

                    mPhotoesListFromBallCamera = new Vector<MsgPreviewer>();
                    for (String tempUrl : resultList) {
                        // videos are previewed by their thumbnail
                        if (tempUrl.indexOf(".MOV") != -1) {
                            tempUrl += "?act=thm";
                        }
                        MsgPreviewer mp = new MsgPreviewer(tempUrl);
                        mPhotoesListFromBallCamera.add(mp);
                    }
                    if (mPhotoesListFromBallCamera.size() == 0) {
                        ToastUtil.showLongToast(getApplicationContext(), "相机中没有任何数据哦!");
                    }

                    // Builds a new adapter over the new list; selection flags start false on the
                    // new items.
                    initThumnailGrid();
                }

                // Resumes the missions paused by openCameraModel.
                mDownloadService.restartDownloadingMissions();
            }

            @Override
            public void onFailure(String tipMsg) {
                // 隐藏对话框
                findViewById(R.id.pbLoadingBar).setVisibility(View.INVISIBLE);
                // The grid keeps whatever list it had, empty after openCameraModel, and the tip
                // view explains the failure.
                ToastUtil.showLongToast(getApplicationContext(), R.string.toast_ballcamera_connect_failed);
                ((TextView) findViewById(R.id.tvFailConnectTip)).setText(R.string.toast_ballcamera_connect_failed);
                findViewById(R.id.tvFailConnectTip).setVisibility(View.VISIBLE);
                mDownloadService.restartDownloadingMissions();
            }
        });
    }

    /*
     * init the grid, the grid is the main img show layout.
     */
    public void initThumnailGrid() {
        // Thumbnails are cached in memory and on disk and decoded as RGB_565 with power-of-two
        // sampling to limit memory use.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.ic_share_preview)
                .showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
                .cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Set the adapter
        myAdapter = new MyAdapter(this);
        // A new adapter each time resets isCanChoose to false and the mode to local; reFlush at
        // the end sets both from the activity flags.
        mGridview.setAdapter(myAdapter);

        mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode a click toggles the item's flag and redraws; otherwise it
                // opens the full-screen pager at that position.
                if (myAdapter.isCanChoose()) {
                    if (mPhotoesListFromBallCamera.elementAt(position).isChoosed()) {
                        mPhotoesListFromBallCamera.elementAt(position).setIsChoosed(false);
                    } else {
                        mPhotoesListFromBallCamera.elementAt(position).setIsChoosed(true);
                    }
                    myAdapter.notifyDataSetChanged();
                } else {
                    startImagePagerActivity(position);
                }
            }
        });
        this.reFlush();
    }

    /*
     * launch the view pager to review the img objects.
     */
    private void startImagePagerActivity(int position) {
        // The pager receives the URLs in grid order, so position indexes the same item. It is
        // started with request 0, and its NEED_UPDATE_LIST result makes onActivityResult reload
        // the list.
        Intent intent = new Intent(this, UILImagePagerActivity.class);


        String ListBallCamera[] = new String[mPhotoesListFromBallCamera.size() + 1];
        for (int count = 0; count != mPhotoesListFromBallCamera.size(); count++) {
            ListBallCamera[count] = mPhotoesListFromBallCamera.elementAt(count).getURL();
        }
        // The mode extra tells the pager whether the URLs are local files ("Album") or camera URLs
        // ("Camera").
        if (!isCamera) {
            intent.putExtra("com.nostra13.example.universalimageloader.MODE", "Album");
        } else {
            intent.putExtra("com.nostra13.example.universalimageloader.MODE", "Camera");
        }

        intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", ListBallCamera);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
        startActivityForResult(intent, 0);
    }

    /*
     * save the images path in the local shared preference.
     */
    public void savePhotoesKeyInLocal(List<String> localPhotosList) {
        // 存入本地
        String localPhotoSkeyJson = GsonUtil.getGson().toJson(localPhotosList);
        // The list is stored as one JSON string under the "LocalPhoto" key.
        PreferenceUtil.putString("LocalPhoto", localPhotoSkeyJson);
    }

    /*
     * read the images' save path in the local shared preference.
     */
    public List<String> readPhotoKeyInLocal() {
        // 读取本地缓存
        String localPhotoSkeyJson = PreferenceUtil.getString("LocalPhoto");
        List<String> localPhotos = null;
        // A missing or blank value returns null rather than an empty list, so callers must check
        // for null.
        if (!StringUtil.isBlank(localPhotoSkeyJson)) {
            localPhotos = GsonUtil.getGson().fromJson(localPhotoSkeyJson, new TypeToken<List<String>>() {
            }.getType());
        }
        return localPhotos;
    }

    /*
    re-caculate the downloading sum
    */
    public void reFlushDownloadingSum(List<DMission> missionlist) {
        // Counts missions whose process is neither 1 nor -1, e.g. processes 1, -1 and 0 give a
        // count of 1. An empty list shows "0".
        int downloadingSum = 0;
        for (int count = 0; count != missionlist.size(); count++) {
            // finished (1) or failed (-1) missions are not counted
            if (missionlist.get(count).getmCurrProcess() == 1 || missionlist.get(count).getmCurrProcess() == -1) {

            } else {
                downloadingSum++;
            }
        }

        mDownloadingSum.setText(String.valueOf(downloadingSum));
    }


    /*
     * the grid's extern adapter.
     */
    public class MyAdapter extends BaseAdapter {
        // the modes flag.
        private String modeLoaclFolder = "localFolder";
        /**
         * Mode names kept in mMode; setLoaclFolderMode and setCameraMode switch between them.
         */
        private String modeCamera = "camera";
        private String mMode = modeLoaclFolder;

        /**
         * Checked by the grid's item click listener to decide between toggling a selection and
         * opening the pager.
         */
        private boolean isCanChoose = false;

        private LayoutInflater myInflater;
        private Context context;

        ImageSize thumbPicSize = new ImageSize(100,200);

        public MyAdapter(Context c) {
            myInflater = LayoutInflater.from(c);
            context = c;
        }

        /**
         * Clears the flag on every item of the activity's current list; the caller redraws.
         */
        public void resetChooesedItems() {
            for (int count = 0; count != mPhotoesListFromBallCamera.size(); count++) {
                mPhotoesListFromBallCamera.elementAt(count).setIsChoosed(false);
            }
        }

        /**
         * Returns a new Vector holding the chosen items in grid order; an empty Vector when
         * nothing is chosen.
         */
        public Vector<MsgPreviewer> getChoosedItems() {
            Vector<MsgPreviewer> temp = new Vector<MsgPreviewer>();
            for (int count = 0; count != mPhotoesListFromBallCamera.size(); count++) {
                if (mPhotoesListFromBallCamera.elementAt(count).isChoosed()) {
                    temp.add(mPhotoesListFromBallCamera.elementAt(count));
                }
            }
            return (temp);
        }

        public void setLoaclFolderMode() {
            mMode = modeLoaclFolder;
        }

        public void setCameraMode() {
            mMode = modeCamera;
        }

        public void setisCanChoose(boolean isCanChoose) {
            this.isCanChoose = isCanChoose;
        }

        public boolean isCanChoose() {
            return (isCanChoose);
        }

        /**
         * Reads the activity field on every call, so a list replaced by a loader is picked up at
         * the next redraw.
         */
        public int getCount() {
            return mPhotoesListFromBallCamera.size();
        }

        public Object getItem(int position) {
            return mPhotoesListFromBallCamera.elementAt(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled cell reuses its ViewHolder from the tag; a new cell inflates the item
            // layout and stores one.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = myInflater.inflate(R.layout.share_item_preview, null);

                holder.ivFilepreview = (ImageView) convertView.findViewById(R.id.ivFilepreview);
                holder.isChoosed = (ImageView) convertView.findViewById(R.id.icFilechoosed);
                holder.ivVideo = (ImageView) convertView.findViewById(R.id.ivVideo);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The video badge shows for any URL containing ".MOV", local files and camera
            // thumbnails alike.
            if (mPhotoesListFromBallCamera.elementAt(position).getURL().indexOf(".MOV") != -1) {
                holder.ivVideo.setVisibility(View.VISIBLE);
            } else {
                holder.ivVideo.setVisibility(View.INVISIBLE);
            }

            // The listener only logs failures; an out-of-memory failure also clears the image
            // loader's memory cache so later cells can load.
            ImageLoader.getInstance().displayImage(mPhotoesListFromBallCamera.elementAt(position).getURL(),
                    holder.ivFilepreview, displayOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            switch (failReason.getType()) {
                                case IO_ERROR:
                                    LogUtils.d("====IO_EEROR");
                                    break;
                                case DECODING_ERROR:
                                    LogUtils.d("====DECODING_ERROR");
                                    break;
                                case NETWORK_DENIED:
                                    LogUtils.d("====NETWORK_DENIED");
                                    break;
                                case OUT_OF_MEMORY:
                                    LogUtils.d("====OUT_OF_MEMORY");
                                    ImageLoader.getInstance().clearMemoryCache();
                                    break;
                                case UNKNOWN:
                                    break;
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
            // 判断是否可以选择
            if (!isFirstStep) {
                // The choose marker follows the activity's isFirstStep and shows only in selection
                // mode, with the pressed image when the item is chosen.
                holder.isChoosed.setVisibility(View.VISIBLE);
                if (mPhotoesListFromBallCamera.elementAt(position).isChoosed()) {
                    holder.isChoosed.setBackgroundResource(R.mipmap.ic_choose_pressed);
                } else {
                    holder.isChoosed.setBackgroundResource(R.mipmap.ic_choose_press);
                }
            } else {
                holder.isChoosed.setVisibility(View.INVISIBLE);
            }

            return (convertView);
        }

        /**
         * Caches the three image views of a cell so recycling skips findViewById.
         */
        class ViewHolder {
            ImageView ivFilepreview;
            ImageView isChoosed;
            ImageView ivVideo;
        }
    }

    /**
     * the broadcast receiever which to receiver the update for downloading status events on download service
     */
    public class myReceiver extends BroadcastReceiver {

        /**
         * Registered at runtime in RegisteDownloadingDetailsReceiver, so onReceive runs on the
         * main thread and may set the counter text directly.
         */
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.elralio.downloadingdetails")) {
                // The mission list arrives serialized in the "DownloadingMissionsDetail" extra of
                // the "com.elralio.downloadingdetails" broadcast; an intent without that extra fails
                // in reFlushDownloadingSum.
                List<DMission> list = (List<DMission>) intent.getSerializableExtra("DownloadingMissionsDetail");
                reFlushDownloadingSum(list);
            }
        }

    }

}
