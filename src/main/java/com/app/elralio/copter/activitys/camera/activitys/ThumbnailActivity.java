/*
 * Shows a grid of photo and video previews drawn either from a local folder or from a camera
 * reached over Wi-Fi, and lets the user select items to delete or queue for download. onCreate
 * sets up the widgets, starts and binds DownloadService, registers a receiver for download
 * progress broadcasts and loads the local folder. Every load ends in initThumnailGrid, which
 * builds a fresh adapter and calls reFlush to apply the current mode. The shared Vector
 * mPhotoesListFromBallCamera holds the items shown, and MyAdapter reads that field directly, so
 * replacing it and then notifying the adapter is how each list change reaches the screen. isCamera
 * picks the source and isFirstStep picks browse versus selection mode, while camera listing,
 * deletion and the follow-up refresh run through asynchronous HTTP callbacks and a Handler
 * message.
 */
package com.app.elralio.copter.activitys.camera.activitys;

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
import com.app.elralio.copter.activitys.camera.previewer.MsgPreviewer;
import com.app.elralio.copter.activitys.camera.service.DMission;
import com.app.elralio.copter.activitys.camera.service.DownloadService;
import com.app.elralio.copter.activitys.camera.value.StaticValues;
import com.app.elralio.copter.app.App;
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Implements OnClickListener so that onClick handles each of the eight buttons registered in
 * initClickEvents.
 */
public class ThumbnailActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton btLocalFolder;
    private ImageButton btCamera;
    private TextView btMore;
    private ImageButton btDownloadMe;
    private ImageButton btDelete;
    private ImageButton btCancel;
    private GridView mGridview;
    private DisplayImageOptions displayOptions;
    /**
     * Receives what=2 from the camera delete callbacks; the Handler built in initClickEvents
     * answers it by re-reading the camera listing.
     */
    public Handler mHandler;

    /**
     * Items currently in the grid, whichever source they came from. Each reload replaces the whole
     * Vector rather than editing it, and MyAdapter and the item click listener read it by index.
     */
    Vector<MsgPreviewer> mPhotoesListFromBallCamera = null;
    /**
     * True while the grid shows the camera's files. It decides what onActivityResult reloads,
     * which delete path runs, and whether a camera listing result is applied.
     */
    boolean isCamera = false;
    /**
     * True in browse mode, where a tap opens the pager and no check marks show. False in selection
     * mode, which btMore enters and btCancel leaves.
     */
    boolean isFirstStep = true;
    /**
     * Set on each btCamera click and cleared by the first successful listing, so the connected
     * toast appears once per entry into camera mode.
     */
    boolean isFirstEnterCameraMode = true;

    private TextView mDownloadingSum;
    /**
     * Binder from DownloadService. It is null until onServiceConnected runs and again after
     * onServiceDisconnected.
     */
    private DownloadService.MyDownloadBinder mDownloadService = null;

    private myReceiver mBroDownDetailsReceiver = null;
    private IntentFilter filterDownloadReceiver;

    public MyAdapter myAdapter = null;
    /**
     * Count of outstanding camera delete requests. Each HTTP callback decrements it, and the
     * callback that brings it to zero triggers the list reload.
     */
    public int mDeletingPhotoesSum = 0;
    /**
     * Delay in milliseconds between the last delete callback and the reload message.
     */
    public int reflushInterval = 700;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_thumbnail);
        initBaseWidges();
        initClickEvents();
        // The service is both started and bound, but the binder arrives later through conn, so
        // mDownloadService is still null while the remaining steps run.
        startDownloadService();
        RegisteDownloadingDetailsReceiver();
        // Ends in initThumnailGrid, which creates myAdapter. reFlush and the choose helpers
        // dereference myAdapter, so they rely on this step having run.
        loadLocalFloderData();
    }


    private void saveLocalFilePathsAndListByDownloadTime(File[] files) {
        for (int count1 = 0; count1 != files.length; count1++) {
            for (int count2 = 0; count2 != files.length; count2++) {
                if (files[count1].lastModified() > files[count2].lastModified()) {
                    //交换两个位置
                    File tempFile = files[count1];
                    files[count1] = files[count2];
                    files[count2] = tempFile;
                }
            }
        }

        //找出此目录下的所有文件
        for (int count1 = 0; count1 != files.length; count1++) {
            MsgPreviewer mp = new MsgPreviewer("file://" + files[count1]);
            mPhotoesListFromBallCamera.add(mp);
        }
    }

    /**
     * Keeps only names containing ".JPG" or ".MOV" and skips ".ElralioTempFile" names. The survivors
     * go into the list in ascending file-number order, placed in front of any entries already
     * there.
     */
    private void saveLocalFilePathsAndListByCapTime(File[] files) {
        List<String> listOriginal = new ArrayList<>();

        //找出此目录下的所有图片文件，并存入stringarrayList中
        for (int count = 0; count != files.length; count++) {
            File file = files[count];
            if ((file.getName().indexOf(".JPG") >= 0 || file.getName().indexOf(".MOV") >= 0) && file.getName().indexOf(".ElralioTempFile") == -1) {
                listOriginal.add("file://" + file.getAbsolutePath());
            }
        }

        //以文件名中的编号为key,将路径放入按key降序排列的map中
        Map<Integer, String> map = new TreeMap<Integer, String>(new Comparator<Integer>() {
            public int compare(Integer obj1, Integer obj2) {
                //降序排序
                return obj2.compareTo(obj1);
            }
        });

        for (int count = 0; count != listOriginal.size(); count++) {
            String fileName = listOriginal.get(count);
            int beg;
            int end;
            if (fileName.lastIndexOf("VID") > fileName.lastIndexOf("IMGP")) {
                //视频
                beg = fileName.lastIndexOf("VID") + 3;
                end = beg + 5;
            } else {
                //图片
                beg = fileName.lastIndexOf("IMGP") + 4;
                end = beg + 4;
            }
            String numStr = fileName.substring(beg, end);
            map.put(Integer.valueOf(numStr), fileName);
        }

        //按编号顺序得到路径
        Set<Integer> keySet = map.keySet();
        Iterator<Integer> iter = keySet.iterator();
        while (iter.hasNext()) {
            Integer key = iter.next();
            MsgPreviewer mp = new MsgPreviewer(map.get(key));
            mPhotoesListFromBallCamera.add(0, mp);
        }
    }

    /**
     * Reloads the local folder: it hides the connection widgets, replaces the list with a fresh
     * Vector, fills it from StaticValues.sElralioRealPhotoDirPath and rebuilds the grid. listFiles
     * returns null when the path is not a readable directory; the grid is then built empty and the
     * no-photo toast shows.
     */
    private void loadLocalFloderData() {
        findViewById(R.id.tvConnectingCamera).setVisibility(View.INVISIBLE);
        findViewById(R.id.pbLoadingBar).setVisibility(View.INVISIBLE);
        findViewById(R.id.tvFailConnectTip).setVisibility(View.INVISIBLE);

        mPhotoesListFromBallCamera = new Vector<>();
        File[] files = new File(StaticValues.sElralioRealPhotoDirPath).listFiles();

        if (files != null) {
            saveLocalFilePathsAndListByDownloadTime(files);
        }
        // The grid is rebuilt before the size check, so it is cleared even when nothing was found.
        initThumnailGrid();
        if (mPhotoesListFromBallCamera.size() == 0) {
            ToastUtil.showLongToast(this, App.getInstance().getString(R.string.toast_nophoto_novideo));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onBackPressed() {
        // super is not called here; the activity finishes inside unbindDownloadService, which
        // calls finish on every path.
        unbindDownloadService();
    }

    /**
     * Looks up the views. Calling reFlushDownloadingNum(0) here shows 0 because the binder cannot
     * have connected yet.
     */
    private void initBaseWidges() {
        mGridview = (GridView) findViewById(R.id.mPreviewGridview);
        mDownloadingSum = (TextView) findViewById(R.id.icDownloadingNum);

        btLocalFolder = (ImageButton) findViewById(R.id.btLocalFloder);
        btCamera = (ImageButton) findViewById(R.id.btCamera);
        btCancel = (ImageButton) findViewById(R.id.btCancel);
        btDownloadMe = (ImageButton) findViewById(R.id.btDownloadMe);
        btDelete = (ImageButton) findViewById(R.id.btDelete);
        btMore = (TextView) findViewById(R.id.btMore);
        reFlushDownloadingNum(0);
    }

    public void initClickEvents() {
        findViewById(R.id.btLocalFloder).setOnClickListener(this);
        findViewById(R.id.btCamera).setOnClickListener(this);
        findViewById(R.id.btMore).setOnClickListener(this);
        findViewById(R.id.btCancel).setOnClickListener(this);
        findViewById(R.id.btDownloadMe).setOnClickListener(this);
        findViewById(R.id.btDelete).setOnClickListener(this);
        findViewById(R.id.btBackToMainDlg).setOnClickListener(this);
        findViewById(R.id.btDownloadingMissionList).setOnClickListener(this);
        // Only what=2 is handled. The delete callbacks send it with a delay once the last camera
        // delete of a batch returns, so that the camera listing is read again.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        // 重新读取球形相机中的列表
                        reflushListFromBallCamara();
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Applies isCamera and isFirstStep to the toolbar and the adapter. Browse mode clears every
     * selection, disables choosing and shows only btMore. Selection mode enables choosing and
     * shows cancel and delete, plus download for the camera source only. It needs myAdapter to
     * exist and ends by notifying it, so the check marks redraw.
     */
    public void reFlush() {
        //高亮显示选中的界面
        if (!isCamera) {
            btLocalFolder.setBackgroundResource(R.mipmap.btn_actionbar_button_clicked);
            btCamera.setBackgroundResource(R.mipmap.btn_actionbar_button_noclick);
            setInLocalFolderMode();
        } else {
            btLocalFolder.setBackgroundResource(R.mipmap.btn_actionbar_button_noclick);
            btCamera.setBackgroundResource(R.mipmap.btn_actionbar_button_clicked);
            setInCameraMode();
        }

        //复位选择条目模式
        if (isFirstStep) {
            resetChoose();
            setBanChoose();
            btCancel.setVisibility(View.GONE);
            btDownloadMe.setVisibility(View.GONE);
            btDelete.setVisibility(View.GONE);
            btMore.setVisibility(View.VISIBLE);
        } else {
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
        myAdapter.notifyDataSetChanged();
    }

    /**
     * Hands the selected items to the bound service; mDownloadService must be connected by the
     * time the user taps download.
     */
    public void addDownloadTask(Vector<MsgPreviewer> toDownloadTasks) {
        mDownloadService.addRealDownloadMissions(toDownloadTasks);
    }

    public void setInLocalFolderMode() {
        if (myAdapter != null) {
            myAdapter.setLoaclFolderMode();
        }
    }

    public void setInCameraMode() {
        if (myAdapter != null) {
            myAdapter.setCameraMode();
        }
    }

    /**
     * Shows currNum only once the binder is connected; before that it shows 0, whatever value is
     * passed in.
     */
    public void reFlushDownloadingNum(int currNum) {
        if (mDownloadService != null) {
            String s = String.valueOf(currNum);
            mDownloadingSum.setText(s);
        } else {
            mDownloadingSum.setText("0");
        }
    }


    /**
     * Clears the flag on each item in the current list. Selection state lives on the MsgPreviewer
     * objects rather than in the adapter, so rebuilding the adapter alone does not reset it.
     */
    public void resetChoose() {
        myAdapter.resetChooesedItems();
        myAdapter.notifyDataSetChanged();
    }

    public void setCanChoose() {
        myAdapter.setisCanChoose(true);
    }

    public void setBanChoose() {
        myAdapter.setisCanChoose(false);
    }

    /**
     * Returns a new Vector of the selected items of the current list, obtained through
     * MyAdapter.getChoosedItems.
     */
    public Vector<MsgPreviewer> getChoosedTasks() {
        Vector<MsgPreviewer> Tasks = new Vector<>();
        return getChoosedItem();
    }

    /**
     * Handles results from StepsActivity (request 1) and the image pager (request 0) by resultCode
     * alone. HAD_SWITCH_WIFI opens camera mode, NEED_UPDATE_LIST reloads whichever source is
     * showing, and any other code does nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == StaticValues.HAD_SWITCH_WIFI) {
            openCameraModel();
        } else if (resultCode == StaticValues.NEED_UPDATE_LIST) {
            ToastUtil.showLongToast(this, App.getInstance().getString(R.string.toast_somefiles_had_been_changed_reflushing));
            if (!isCamera) {
                loadLocalFloderData();
            } else {
                reflushListFromBallCamara();
            }
        }
    }


    /**
     * True only when the Wi-Fi radio is enabled and the Wi-Fi network reports connected. A radio
     * that is on but not associated gives false.
     */
    public boolean isWifiEnabled() {
        WifiManager wifiMgr = (WifiManager) this.getSystemService(WIFI_SERVICE);
        boolean flag = false;
        if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo info = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            flag = info.isConnected();
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Pauses downloads before talking to the camera; both callbacks of reflushListFromBallCamara
     * restart them. isCamera is set before reFlush so the camera tab is highlighted. The list is
     * then emptied and the adapter notified, so the local items disappear while the listing loads.
     */
    public void openCameraModel() {
        mDownloadService.pauseDowningMissions();
        findViewById(R.id.tvFailConnectTip).setVisibility(View.INVISIBLE);
        findViewById(R.id.pbLoadingBar).setVisibility(View.VISIBLE);
        isCamera = true;
        reFlush();
        mPhotoesListFromBallCamera = new Vector<>();
        myAdapter.notifyDataSetChanged();
        ToastUtil.showShortToast(this, App.getInstance().getString(R.string.toast_connecting));
        reflushListFromBallCamara();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btLocalFloder:
                // The list is null only before the first load in onCreate; until then, these
                // guarded buttons show a reading toast instead of acting.
                if (mPhotoesListFromBallCamera != null) {
                    isCamera = false;
                    reFlush();
                    // The reload rebuilds the adapter, which runs reFlush again with isCamera now
                    // false.
                    loadLocalFloderData();
                    resetChoose();
                } else {
                    ToastUtil.showShortToast(this, App.getInstance().getString(R.string.toast_reading_ballcamera));
                }
                break;
            case R.id.btCamera:
                // Reset so that the connected toast shows again after this entry.
                isFirstEnterCameraMode = true;
                //如果此时是连接WiFi状态，那么判断连上WiFi的AP是否是BallCamera，如果是，直接就打开相册，如果不是，则打开连接流程去重新连接WiFi
                if (isWifiEnabled()) {
                    WifiManager wifiMgr = (WifiManager) this.getSystemService(WIFI_SERVICE);
                    WifiInfo info = wifiMgr.getConnectionInfo();
                    String wifiId = null;
                    if (info != null) {
                        wifiId = info.getSSID();
                    }

                    if (wifiId.contains(StaticValues.sBallCameraWifiSSID)) {
                        openCameraModel();
                    } else {
                        Intent intent = new Intent(this, StepsActivity.class);
                        startActivityForResult(intent, 1);
                    }
                } else {
                    Intent intent = new Intent(this, StepsActivity.class);
                    startActivityForResult(intent, 1);
                }
                break;
            case R.id.btMore:
                if (mPhotoesListFromBallCamera != null) {
                    // Enters selection mode.
                    isFirstStep = false;
                    reFlush();
                } else {
                    ToastUtil.showShortToast(this, App.getInstance().getString(R.string.toast_reading_ballcamera));
                }
                break;
            case R.id.btDownloadingMissionList:
                if (mPhotoesListFromBallCamera != null) {
                    Intent intent = new Intent(this, DownloadActivity.class);
                    startActivity(intent);
                } else {
                    ToastUtil.showShortToast(this, App.getInstance().getString(R.string.toast_reading_ballcamera));
                }
                break;
            case R.id.btCancel:
                isFirstStep = true;
                reFlush();
                break;
            case R.id.btDownloadMe:
                // Selected items are queued with the service, and the selection is cleared whether
                // or not anything was queued.
                Vector<MsgPreviewer> tempV = getChoosedTasks();
                if (tempV.size() > 0) {
                    addDownloadTask(tempV);
                    ToastUtil.showLongToast(this, App.getInstance().getString(R.string.toast_downloading));
                }
                resetChoose();
                break;
            case R.id.btDelete:
                Vector<MsgPreviewer> tempV2 = getChoosedTasks();
                if (tempV2.size() > 0) {
                    // Camera deletes are asynchronous. The counter is set to the batch size first,
                    // so with three items the third callback, success or failure, brings it to
                    // zero and schedules the reload.
                    if (isCamera) {
                        mDeletingPhotoesSum = tempV2.size();
                        //删除ballcamera中的图
                        for (int count = 0; count < tempV2.size(); count++) {
                            deleteItemsInBallCamera(tempV2.elementAt(count).getURL());
                        }
                    } else {
                        //删除本地文件
                        for (int count = 0; count < tempV2.size(); count++) {
                            deleteItemsInLocalFolder(tempV2.elementAt(count).getURL());
                        }
                        ToastUtil.showLongToast(this, App.getInstance().getString(R.string.toast_success_to_delete_n_files, tempV2.size()));
                        loadLocalFloderData();
                    }

                } else {
                    ToastUtil.showShortToast(this, App.getInstance().getString(R.string.toast_no_items_be_choosed));
                }
                break;
            case R.id.btBackToMainDlg:
                // Same exit path as the back key: unbind, then finish.
                unbindDownloadService();
                break;
        }
    }

    public void deleteItemsInLocalFolder(String URL) {
        String url = URL.substring(7, URL.length());
        File file = new File(url);
        if (file.exists()) {
            if (file.isFile()) {
                //删除文件
                boolean isSuccess = file.delete();
            }
        }
    }


    /**
     * Derives the camera's remove URL from an item URL and sends it as a GET. A URL that already
     * carries act=thm (a .MOV entry) loses everything from its last '?', so dir/x.MOV?act=thm
     * becomes dir/x.MOV?act=rm; any other URL just gets ?act=rm appended. The callbacks toast the
     * name from the last '/' onward and share mDeletingPhotoesSum with the other requests of the
     * batch.
     */
    public void deleteItemsInBallCamera(String URL) {
        findViewById(R.id.pbLoadingBar).setVisibility(View.VISIBLE);
        ToastUtil.showLongToast(this, App.getInstance().getString(R.string.toast_deleting) + " " + URL + "....");
        String deleteURL;
        if (URL.indexOf("act=thm") != -1) {
            deleteURL = URL.substring(0, URL.lastIndexOf("?")) + "?act=rm";
        } else {
            deleteURL = URL + "?act=rm";
        }
        LogUtils.d("deleted image url:" + deleteURL);

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, deleteURL, new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                ToastUtil.showLongToast(getApplicationContext(), URL.substring(URL.lastIndexOf("/"), URL.length()) + App.getInstance().getString(R.string.toast_deleted));
                mDeletingPhotoesSum--;
                // Success and failure both count down, so a failed delete still lets the batch
                // finish. Clamping at zero handles a callback that arrives after the counter has
                // already run out.
                if (mDeletingPhotoesSum <= 0) {
                    mDeletingPhotoesSum = 0;
                    ToastUtil.showLongToast(getApplicationContext(), App.getInstance().getString(R.string.toast_all_deleted_and_reflush_myface));
                    // Handled in the what=2 case of mHandler, which re-reads the camera listing
                    // after reflushInterval milliseconds.
                    mHandler.sendEmptyMessageDelayed(2, reflushInterval);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                ToastUtil.showLongToast(getApplicationContext(), URL.substring(URL.lastIndexOf("/"), URL.length()) + App.getInstance().getString(R.string.toast_delete_failed));
                mDeletingPhotoesSum--;
                if (mDeletingPhotoesSum <= 0) {
                    mDeletingPhotoesSum = 0;
                    ToastUtil.showLongToast(getApplicationContext(), App.getInstance().getString(R.string.toast_all_deleted_and_reflush_myface));
                    mHandler.sendEmptyMessageDelayed(2, reflushInterval);
                }
            }
        });
    }

    /**
     * Receives the download list broadcast under "com.elralio.downloadingdetails" and refreshes the
     * in-progress count.
     */
    public void RegisteDownloadingDetailsReceiver() {
        mBroDownDetailsReceiver = new myReceiver();
        filterDownloadReceiver = new IntentFilter();
        filterDownloadReceiver.addAction("com.elralio.downloadingdetails");
        // Registered in onCreate and unregistered only inside unbindDownloadService.
        registerReceiver(mBroDownDetailsReceiver, filterDownloadReceiver);
    }

    /**
     * Because the service is also started, it keeps running after this activity unbinds.
     * bindService delivers the binder asynchronously to conn.
     */
    public void startDownloadService() {
        Intent intent = new Intent(this, DownloadService.class);
        startService(intent);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unregisters the receiver and unbinds only when both conn and the binder are set, then always
     * finishes. conn is nulled after unbinding, so any later call skips straight to finish.
     */
    public void unbindDownloadService() {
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

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When an earlier back or button path has already unbound, the nulled conn reduces this
        // call to finish.
        unbindDownloadService();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is routed through the same unbind-and-finish path before the key event reaches
            // super; if unbindDownloadService runs again afterward, the nulled conn reduces it to
            // finish.
            unbindDownloadService();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 功能描述：为GridView提供数据
     */
    public class MyAdapter extends BaseAdapter {
        private String modeLoaclFolder = "localFolder";
        private String modeCamera = "camera";
        private String mMode = modeLoaclFolder;
        private LayoutInflater myInflater;
        private Context context;
        private boolean isCanChoose = false;

        ImageSize thumbPicSize = new ImageSize(100, 200);

        public MyAdapter(Context c) {
            this.myInflater = LayoutInflater.from(c);
            this.context = c;
        }

        /**
         * Clears the selection flag on every item in the current list.
         */
        public void resetChooesedItems() {
            for (int count = 0; count != mPhotoesListFromBallCamera.size(); count++) {
                mPhotoesListFromBallCamera.elementAt(count).setIsChoosed(false);
            }
        }

        /**
         * Collects the flagged items in list order into a new Vector.
         */
        public Vector<MsgPreviewer> getChoosedItems() {
            Vector<MsgPreviewer> temp = new Vector<>();

            for (int count = 0; count != mPhotoesListFromBallCamera.size(); count++) {
                if (mPhotoesListFromBallCamera.elementAt(count).isChoosed()) {
                    temp.add(mPhotoesListFromBallCamera.elementAt(count));
                }
            }
            return temp;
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
            return isCanChoose;
        }

        @Override
        public int getCount() {
            return mPhotoesListFromBallCamera.size();
        }

        @Override
        public Object getItem(int position) {
            return mPhotoesListFromBallCamera.elementAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the holder stored in the tag of a recycled cell. Every view is reassigned
            // below because a recycled cell still shows its previous item.
            ViewHolder holder;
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

            // A .MOV URL, including one with ?act=thm appended, shows the video overlay.
            if (mPhotoesListFromBallCamera.elementAt(position).getURL().indexOf(".MOV") != -1) {
                holder.ivVideo.setVisibility(View.VISIBLE);
            } else {
                holder.ivVideo.setVisibility(View.INVISIBLE);
            }

            ImageLoader.getInstance().displayImage(mPhotoesListFromBallCamera.elementAt(position).getURL(), holder.ivFilepreview, displayOptions, new ImageLoadingListener() {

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
                        // On out-of-memory the memory cache is emptied so later loads have room;
                        // other failure types are only logged.
                        case OUT_OF_MEMORY:
                            LogUtils.d("====OUT_OF_MEMORY");
                            ImageLoader.getInstance().clearMemoryCache();
                            break;
                        case UNKNOWN:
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

            // Check marks show only in selection mode, and the pressed icon marks a selected item.
            if (!isFirstStep) {
                holder.isChoosed.setVisibility(View.VISIBLE);
                if (mPhotoesListFromBallCamera.elementAt(position).isChoosed()) {
                    holder.isChoosed.setBackgroundResource(R.mipmap.ic_choose_pressed);
                } else {
                    holder.isChoosed.setBackgroundResource(R.mipmap.ic_choose_press);
                }
            } else {
                holder.isChoosed.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        /**
         * Views of one cell, kept in the cell's tag so a recycled cell skips the lookups.
         */
        class ViewHolder {
            ImageView ivFilepreview;
            ImageView isChoosed;
            ImageView ivVideo;
        }

    }


    /**
     * Delegates to the adapter, so it requires myAdapter to exist.
     */
    public Vector<MsgPreviewer> getChoosedItem() {
        return myAdapter.getChoosedItems();
    }

    /**
     * Shows the connecting indicators, clears the shared xUtils HTTP cache and asks CameraUtil for
     * every resource on the camera. Success replaces the list and rebuilds the grid only while
     * isCamera is still true. Failure shows the connect-failed tip and leaves the list unchanged.
     * Both paths restart the downloads paused by openCameraModel, so both need mDownloadService
     * connected.
     */
    public void reflushListFromBallCamara() {
        findViewById(R.id.pbLoadingBar).setVisibility(View.VISIBLE);
        findViewById(R.id.tvConnectingCamera).setVisibility(View.VISIBLE);
        HttpUtils.sHttpCache.clear();
        CameraUtil.newInstance().getResource(CameraUtil.newInstance().new CameraResultCallBack(CameraUtil.Type.all) {
            @Override
            public void onSuccess(List<String> list) {
                findViewById(R.id.pbLoadingBar).setVisibility(View.INVISIBLE);
                findViewById(R.id.tvFailConnectTip).setVisibility(View.INVISIBLE);
                findViewById(R.id.pbLoadingBar).setVisibility(View.INVISIBLE);
                findViewById(R.id.tvConnectingCamera).setVisibility(View.INVISIBLE);
                // A result that arrives after the user has switched back to the local folder is
                // dropped; paused downloads are restarted either way.
                if (isCamera) {
                    if (list.size() > 0) {
                        // The base address is the first URL up to and including its last '/', so
                        // h/dir/a.JPG gives h/dir/. An empty listing keeps the previous value.
                        StaticValues.sBallCameraImagesIPAdress = list.get(0).substring(0, list.get(0).lastIndexOf("/") + 1);
                    }
                    if (isFirstEnterCameraMode) {
                        isFirstEnterCameraMode = false;
                        ToastUtil.showLongToast(getApplicationContext(), App.getInstance().getString(R.string.toast_ballcamera_connect_succ));
                    }

                    mPhotoesListFromBallCamera = new Vector<>();
                    for (String str : list) {
                        if (str.indexOf(".MOV") != -1) {
                            // Appending act=thm marks the .MOV entry; deleteItemsInBallCamera
                            // strips this query before adding act=rm.
                            str += "?act=thm";
                        }
                        MsgPreviewer mp = new MsgPreviewer(str);
                        mPhotoesListFromBallCamera.add(mp);
                    }
                    if (mPhotoesListFromBallCamera.size() == 0) {
                        ToastUtil.showLongToast(getApplicationContext(), App.getInstance().getString(R.string.toast_nodata_in_camera));
                    }
                    initThumnailGrid();
                }
                mDownloadService.restartDownloadingMissions();
            }

            @Override
            public void onFailure(String errorMessage) {
                findViewById(R.id.tvConnectingCamera).setVisibility(View.INVISIBLE);
                findViewById(R.id.pbLoadingBar).setVisibility(View.INVISIBLE);
                ToastUtil.showLongToast(getApplicationContext(), App.getInstance().getString(R.string.toast_ballcamera_connect_failed));
                ((TextView) findViewById(R.id.tvFailConnectTip)).setText(App.getInstance().getString(R.string.toast_ballcamera_connect_failed));
                findViewById(R.id.tvFailConnectTip).setVisibility(View.VISIBLE);

                mDownloadService.restartDownloadingMissions();
            }
        });
    }


    public void initThumnailGrid() {
        // Builds the image options and a new adapter over the current list, then calls reFlush to
        // reapply the mode and selection visibility. Loading shows ic_share_preview as a
        // placeholder and ic_empty for empty URIs, caches in memory and on disk, and decodes with
        // integer subsampling.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.ic_share_preview) // resource or drawable
                .showImageForEmptyUri(R.drawable.ic_empty) // resource or drawable
                .cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

        myAdapter = new MyAdapter(this);
        mGridview.setAdapter(myAdapter);
        mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // In selection mode a tap flips the item's flag and redraws; in browse mode it
                // opens the pager at that position.
                if (true == myAdapter.isCanChoose()) {
                    if (true == mPhotoesListFromBallCamera.elementAt(position).isChoosed()) {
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
        reFlush();
    }

    /**
     * Passes every current URL, the mode name (Album for local, Camera for camera) and the tapped
     * index to UILImagePagerActivity under request code 0. A NEED_UPDATE_LIST result from it makes
     * onActivityResult reload the list.
     */
    private void startImagePagerActivity(int position) {
        Intent intent = new Intent(this, UILImagePagerActivity.class);
        String[] ListBallCamera = new String[mPhotoesListFromBallCamera.size() + 1];

        //将所有图片地址传进来
        for (int count = 0; count != mPhotoesListFromBallCamera.size(); count++) {
            ListBallCamera[count] = mPhotoesListFromBallCamera.elementAt(count).getURL();
        }

        if (!isCamera) {
            intent.putExtra("com.nostra13.example.universalimageloader.MODE", "Album");
        } else {
            intent.putExtra("com.nostra13.example.universalimageloader.MODE", "Camera");
        }
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", ListBallCamera);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
        startActivityForResult(intent, 0);
    }

    //将相片的路径以JSON的形式保存到本地里.
    public void savePhotoesKeyInLocal(List<String> list) {
        String text = GsonUtil.getGson().toJson(list);
        PreferenceUtil.putString("LocalPhoto", text);
    }

    /**
     * Returns null when StringUtil.isBlank reports the stored value blank; otherwise returns the
     * list parsed back from the JSON.
     */
    public List<String> readPhotoKeyInLocal() {
        String LocalPhotoKey = PreferenceUtil.getString("LocalPhoto");
        List<String> mlistRemove = null;
        if (!StringUtil.isBlank(LocalPhotoKey)) {
            mlistRemove = GsonUtil.getGson().fromJson(LocalPhotoKey, new TypeToken<List<String>>() {
            }.getType());
        }
        return mlistRemove;
    }

    /**
     * Handles the service's detail broadcasts by recounting active downloads from the mission list
     * serialized in the DownloadingMissionsDetail extra.
     */
    public class myReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.elralio.downloadingdetails")) {
                @SuppressWarnings("unchecked")
                List<DMission> list = (List<DMission>) intent.getSerializableExtra("DownloadingMissionsDetail");
                reFlushDownloadingSum(list);
            }
        }

    }

    /**
     * Counts missions whose getmCurrProcess is neither 1 nor -1, so values 1, -1, 0 and 0 give 2.
     * Unlike reFlushDownloadingNum, it writes the count without checking the binder.
     */
    public void reFlushDownloadingSum(List<DMission> list) {
        int downloadingSum = 0;

        //下载进度为1的时候或者为-1的时候都表示下载都已经完成了.
        for (int count = 0; count != list.size(); count++) {
            if (list.get(count).getmCurrProcess() != 1 && list.get(count).getmCurrProcess() != -1) {
                downloadingSum++;
            }
        }

        mDownloadingSum.setText(String.valueOf(downloadingSum));
    }

    /**
     * Receives the binder asynchronously after bindService in onCreate. On connect it shows the
     * count for the service's current mission list; on disconnect it clears the binder, so
     * reFlushDownloadingNum falls back to 0.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 拿到DownloadService返回的MyDownloadBinder.
            mDownloadService = (DownloadService.MyDownloadBinder) service;

            List<DMission> list = mDownloadService.getOperatingMissionsList();
            reFlushDownloadingSum(list);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDownloadService = null;

        }
    };

}
