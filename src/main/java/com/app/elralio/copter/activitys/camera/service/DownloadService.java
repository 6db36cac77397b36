/*
 * Runs a background download queue for camera files over HTTP using the xUtils HttpUtils client.
 * Binder calls turn preview URLs into download links and pass them to getNetFile. getNetFile
 * writes each file under a temporary suffix, renames it on success and tracks non-temp jobs as
 * MsgDownloadServicer entries in vtMissions. The download callbacks write progress into those
 * entries by file name: a fraction while loading, 1.0 on success and -1.0 on failure. A daemon
 * timer started in onCreate runs a check every second that can broadcast a DMission snapshot, and
 * onDestroy cancels the timer and every entry's handler.
 */
package com.app.elralio.copter.activitys.camera.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.camera.previewer.MsgPreviewer;
import com.app.elralio.copter.activitys.camera.value.StaticValues;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.utils.ToastUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class DownloadService extends Service {

    /**
     * Every onBind returns this one binder, so all bound clients work on the same lists.
     */
    private MyDownloadBinder myBinder = new MyDownloadBinder();
    private int previewPos = 0;
    /**
     * Holds live entries for non-temp downloads, newest at index 0. It is assigned only in
     * onCreate, so the methods that loop over it expect onCreate to have run. Entries are matched
     * by file name, not by link.
     */
    private Vector<MsgDownloadServicer> vtMissions;
    /**
     * Final paths of non-temp downloads finished in this service instance. getNetFile skips any
     * path found here, and stopDownloadService swaps in an empty vector.
     */
    private Vector<String> mDownloadedList = new Vector<String>();
    /**
     * Handlers of temp-file downloads. These get no vtMissions entry and no progress tracking, and
     * onDestroy does not cancel them.
     */
    public Vector<HttpHandler> mCurrOperatingTempMissionList = new Vector<HttpHandler>();
    private List<String> mPhotoesPathsInBallCamera;

    private Handler mHandler;
    private Timer startTimerBroadcastDownloadFiles;
    /**
     * Runs on the Timer's own thread, so any broadcast it sends comes from that thread and not
     * from the main thread.
     */
    private TimerTask taskBroadcastDownloadFiles = new TimerTask() {
        @Override
        public void run() {
            boolean isDownloading = false;
            for (int count = 0; count != vtMissions.size(); count++) {
                if (vtMissions.elementAt(count).getmCurrProcess() != 1.0 || vtMissions.elementAt(count).getmCurrProcess() != -1.0) {
                    isDownloading = true;
                    break;
                }
            }
            if(isDownloading)
                sendDownloadingDetailsBoardcast();
        }
    };

    /**
     * Must run only once per instance, because scheduling the same TimerTask field twice throws
     * IllegalStateException. The Handler is bound to the calling thread's looper and sends the
     * same broadcast when it gets a message whose what is 1.
     */
    public void startTimerCheckDownloadFiles() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
               switch (msg.what){
                   case 1:
                       sendDownloadingDetailsBoardcast();
                       break;
                   default:break;
               }
            }
        };
        startTimerBroadcastDownloadFiles = new Timer(true);
        // Daemon timer, so it does not keep the process alive; the first run is after 1 ms, then
        // every 1000 ms.
        startTimerBroadcastDownloadFiles.schedule(taskBroadcastDownloadFiles, 1, 1000);
    }

    private static final String ELRALIO_DOWNLOADINGDETAIL_ACTION = "com.elralio.downloadingdetails";
    /**
     * Copies each entry into a plain DMission without its HttpHandler and sends the ArrayList as a
     * Serializable extra under DownloadingMissionsDetail. Receivers see values as of the send
     * time.
     */
    public void sendDownloadingDetailsBoardcast() {
        List<DMission> list = new ArrayList<>();
        for (int count = 0; count < vtMissions.size(); count++) {
            MsgDownloadServicer m = vtMissions.elementAt(count);
            DMission d = new DMission(m.getmFileName(), m.getmLink(), m.getmCurrProcess(),m.getmFileSize());
            list.add(d);
        }
            Bundle bundle = new Bundle();
            bundle.putSerializable("DownloadingMissionsDetail", (Serializable) list);
            Intent intent = new Intent();
            intent.setAction(ELRALIO_DOWNLOADINGDETAIL_ACTION);
            intent.putExtras(bundle);
            sendBroadcast(intent);
    }
    /**
     * Returns true if any entry has this file name, whatever its progress, and shows one short
     * toast per match. An empty list returns false. getNetFile uses it both to report a running
     * duplicate and to decide whether to add a new entry.
     */
    public boolean sameItemsFilter(String fileName) {
        boolean isSame=false;
        if (vtMissions.size() !=0) {
             isSame = false;
            Vector<String> sameItemContainer = new Vector<>();
            for (int count = 0; count != vtMissions.size(); count++) {
                if (fileName.equals(vtMissions.elementAt(count).getmFileName())) {
                    isSame = true;
                   ToastUtil.showShortToast(this,fileName+ App.getInstance().getString(R.string.already_exists_in_download_list));
                }
            }
        }
        return isSame;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        if (vtMissions == null) {
            vtMissions = new Vector<MsgDownloadServicer>();
            startTimerCheckDownloadFiles();
        }
    }

    public class MyDownloadBinder extends Binder {
        /**
         * Returns new DMission copies, so the caller cannot change vtMissions through the result.
         */
        public List<DMission> getOperatingMissionsList() {
            List<DMission> list = new ArrayList<>();
            for (int count = 0; count < vtMissions.size(); count++) {
                MsgDownloadServicer m = vtMissions.elementAt(count);
                DMission d = new DMission(m.getmFileName(), m.getmLink(), m.getmCurrProcess(),m.getmFileSize());
                list.add(d);
            }
            return list;
        }

        /**
         * Takes the single character just before the first ".MOV", which must be a digit, adds one
         * modulo 10 and rebuilds the path ending in "T.MOV". For example, "DIR/A0123.MOV" has
         * digit 3 and gives "DIR/A0124T.MOV"; a 9 wraps to 0. A path without ".MOV", or with a
         * non-digit there, throws.
         */
        String convertPath(String highDefinitionVersionPath) {
            int num = Integer.valueOf(highDefinitionVersionPath.substring(highDefinitionVersionPath.indexOf(".MOV") - 1, highDefinitionVersionPath.indexOf(".MOV")));
            num = (num + 1) % 10;
            String frontPart = highDefinitionVersionPath.substring(0, highDefinitionVersionPath.indexOf(".MOV") - 1);
            return frontPart + String.valueOf(num) + "T.MOV";
        }

        /**
         * Returns the text after the last slash, or the whole string if there is none; any query
         * string stays in the result. For example, "a/b/IMG01.JPG" gives "IMG01.JPG".
         */
        public String getFileNameFromLink(String URL) {
            String myFileName = URL.substring(URL.lastIndexOf("/") + 1, URL.length());
            return myFileName;
        }

        /**
         * A ".MOV" URL is cut at its first "?" before convertPath, so it must contain a "?" or
         * substring(0, -1) throws. Other URLs are fetched unchanged. The toast appears before
         * getNetFile runs, even if getNetFile then skips the file.
         */
        public void addRealDownloadMissions(MsgPreviewer Msg) {
            String url;
            if (Msg.getURL().indexOf(".MOV") != -1) {
                url = Msg.getURL().substring(0, Msg.getURL().indexOf("?"));
                url = convertPath(url);
                ToastUtil.showLongToast(getApplicationContext(),App.getInstance().getString(R.string.toast_downloading_standard_definition)+" "+getFileNameFromLink(url));
            } else {
                url = Msg.getURL();
                ToastUtil.showLongToast(getApplicationContext(),getFileNameFromLink(url)+" "+App.getInstance().getString(R.string.toast_already_add_in_download_list));
            }
            try {
                getNetFile(url, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Handles each element as the single-item overload does, in vector order. Only IOException
         * is caught, so a conversion error on one element stops the rest.
         */
        public void addRealDownloadMissions(Vector<MsgPreviewer> vecMsg) {
            for (int count = 0; count != vecMsg.size(); count++) {
                String url;
                if (vecMsg.elementAt(count).getURL().indexOf(".MOV") != -1) {
                    url = vecMsg.elementAt(count).getURL().substring(0, vecMsg.elementAt(count).getURL().indexOf("?"));
                    url = convertPath(url);
                    ToastUtil.showLongToast(getApplicationContext(),App.getInstance().getString(R.string.toast_downloading_standard_definition)+" "+getFileNameFromLink(url));
                } else {
                    url = vecMsg.elementAt(count).getURL();
                    ToastUtil.showLongToast(getApplicationContext(),getFileNameFromLink(url)+" "+App.getInstance().getString(R.string.toast_already_add_in_download_list));
                }
                try {
                    getNetFile(url, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        /**
         * Only cancels handlers; it does not change progress or remove entries.
         */
        public void pauseDowningMissions() {
            for (int count = 0; count != vtMissions.size(); count++) {
                vtMissions.elementAt(count).getHttpHandler().cancel();
            }
        }

        /**
         * Removes every unfinished entry, then fetches its stored link, which is already the
         * converted one, again.
         */
        public void restartDownloadingMissions() {
            Vector<String> urlSaver = new Vector<>();
            for (int count = 0; count != vtMissions.size(); count++) {
                // Any progress other than 1.0 counts as unfinished, including -1.0 failures and
                // paused entries.
                if (vtMissions.elementAt(count).getmCurrProcess() != 1.0) {
                    String tempURI = vtMissions.elementAt(count).getmLink();
                    urlSaver.add(tempURI);
                    vtMissions.remove(count);
                    // rescan from the start after the loop increment
                    count = -1;
                    if (vtMissions.size() == 0)
                        break;
                }
            }
            // The entries were removed first, so getNetFile finds no entry with the same name and
            // re-adds each link at index 0 with progress 0. This reverses their scan order.
            for (int count = 0; count != urlSaver.size(); count++) {
                try {
                    getNetFile(urlSaver.elementAt(count), false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Returns the live vector itself, unlike the binder's copy, so a caller's changes affect the
     * broadcasts and the callbacks.
     */
    public Vector<MsgDownloadServicer> getMissionsDetails() {
        return vtMissions;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    /**
     * Clearing the completed list lets paths fetched earlier be downloaded again. stopSelf does
     * not destroy the service while clients are still bound.
     */
    public void stopDownloadService() {
        mDownloadedList = new Vector<String>();
        System.gc();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (startTimerBroadcastDownloadFiles != null)
            startTimerBroadcastDownloadFiles.cancel();
        for (int count = 0; count < vtMissions.size(); count++) {
            vtMissions.elementAt(count).getHttpHandler().cancel();
        }
        System.gc();
        LogUtils.d("Service exit!!!!!!!");
    }

    /**
     * Today's date as year-month-day, using SimpleDateFormat's default locale and time zone.
     */
    public String getSysTime() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return sDateFormat.format(new Date());
    }

    public String getFileNameFromLink(String link) {
        String myFileName = link.substring(link.lastIndexOf("/") + 1, link.length());
        return myFileName;
    }

    /**
     * Starts one download unless it is already done or running. isTempFile picks the directory and
     * decides whether the job is tracked in vtMissions and mDownloadedList. The name is the last
     * segment of urlStr, so two links that end in the same name share a target file and an entry.
     */
    public void getNetFile(String urlStr, boolean isTempFile) throws java.io.IOException {
        final String fileName = getFileNameFromLink(urlStr);
        String targetDirPath;
        if (isTempFile)
            targetDirPath = StaticValues.sElralioTempDirPath;
        else
            targetDirPath = StaticValues.sElralioRealPhotoDirPath;
        final String pathNameSucc = targetDirPath + fileName;
        boolean isDownloaded = false;
        // Only non-temp completions are added to this list, so this check skips only
        // real-directory paths that have finished.
        for (int count = 0; count != mDownloadedList.size(); count++) {
            if (pathNameSucc.equals(mDownloadedList.elementAt(count))) {
                isDownloaded = true;
                break;
            }
        }
        if (!isDownloaded) {
            if (!isTempFile) {
                for (int count = 0; count != vtMissions.size(); count++) {
                    MsgDownloadServicer m = vtMissions.elementAt(count);
                    // A running mission of the same file is not started twice; a failed one is
                    // fetched again under its entry.
                    if (fileName.equals(m.getmFileName()) && m.getmCurrProcess() != 1.0 && m.getmCurrProcess() != -1.0) {
                        // Called here only for its toast; the return value is not used.
                        sameItemsFilter(fileName);
                        return;
                    }
                }
            }
            File destDir = new File(targetDirPath);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            // Data goes to the name plus ".ElralioTempFile" and is renamed to the final name only
            // in onSuccess, so a partial file never sits under the final name.
            final String pathName = targetDirPath + fileName + ".ElralioTempFile";
            HttpUtils httpUtils = new HttpUtils(urlStr);

            // Each callback looks up its entry by file name every time it runs, so it updates
            // whichever entry has that name then.
            HttpHandler<File> httpHandler = httpUtils.download(urlStr, pathName, new RequestCallBack<File>() {
                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    File mySucFile = new File(pathName);
                    mySucFile.renameTo(new File(pathNameSucc));
                    if (!isTempFile) {
                        // Recorded before the progress update, so a later getNetFile for this path
                        // returns at once.
                        mDownloadedList.add(pathNameSucc);
                            for (int count = 0; count != vtMissions.size(); count++) {
                                if (vtMissions.elementAt(count).getmFileName().equals(fileName)) {
                                    vtMissions.elementAt(count).setmCurrProcess(1.0);
                                }
                            }
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    if (!isTempFile) {
                            for (int count = 0; count != vtMissions.size(); count++) {
                                if (vtMissions.elementAt(count).getmFileName().equals(fileName)) {
                                    vtMissions.elementAt(count).setmCurrProcess(-1.0);
                                }
                            }
                    }
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    super.onLoading(total, current, isUploading);
                    if (!isTempFile) {
                        // Fraction done, rounded half-up to two decimals; total also becomes the
                        // entry's size. For example, 512 of 2048 bytes gives 0.25, and 0.996
                        // rounds to 1.0, so an entry can read as finished before onSuccess runs.
                        double process = current / (double) total;
                        process = new BigDecimal(process).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                            for (int count = 0; count != vtMissions.size(); count++) {
                                if (vtMissions.elementAt(count).getmFileName().equals(fileName)) {
                                    vtMissions.elementAt(count).setmCurrProcess(process);
                                    vtMissions.elementAt(count).setmFileSize(total);
                                }
                            }
                    }
                }
            });
            // The download has already started by this point. A new entry with size 0 and progress
            // 0, in that constructor order, goes in at index 0 only when no entry has this name.
            // Otherwise the new handler is not stored, and the old entry keeps its handler and
            // link while the callbacks update its progress.
            if (!isTempFile) {
                if(!sameItemsFilter(fileName)) {
                    MsgDownloadServicer dm = new MsgDownloadServicer(fileName, urlStr,0,0);
                    dm.setHttpHandler(httpHandler);
                    vtMissions.add(0, dm);
                }
            } else {
                mCurrOperatingTempMissionList.add(httpHandler);
            }
        }
    }

}
