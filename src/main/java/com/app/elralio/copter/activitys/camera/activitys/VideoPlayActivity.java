/*
 * Opens a video from the "imageUrl" extra. A URL with a query string is treated as remote: it
 * binds DownloadService, pauses downloads once connected, pauses ImageLoader, and derives a
 * thumbnail-version path. A path without a query is used as it is. onDestroy undoes the
 * remote-case pausing and unbinds, and an empty resulting path closes the activity with a toast.
 */
package com.app.elralio.copter.activitys.camera.activitys;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.camera.service.DownloadService;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.utils.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class VideoPlayActivity extends BaseActivity {

    boolean isFirstBuffing = true;
    String filePath = null;
    String ThumnailDefinitionVersionPath;

    private DownloadService.MyDownloadBinder mDownloadService = null;

    // Maps a high definition video path to its thumbnail version: the digit before ".MOV" is
    // incremented (mod 10) and "T" is appended before the extension.
    String convertPath(String highDefinitionVersionPath) {
        // The character before ".MOV" must be a digit, or Integer.valueOf throws
        // NumberFormatException; for example, "a/V0005.MOV" gives 6 and returns "a/V0006T.MOV",
        // while a final 9 wraps to 0.
        int num = Integer.valueOf(
                highDefinitionVersionPath.substring(highDefinitionVersionPath.indexOf(".MOV") - 1,
                        highDefinitionVersionPath.indexOf(".MOV"))).intValue();
        num = (num + 1) % 10;

        String frontPart = highDefinitionVersionPath.substring(0, highDefinitionVersionPath.indexOf(".MOV") - 1);
        return frontPart + String.valueOf(num) + "T.MOV";
    }

    public void bindDownloadService() {
        Intent intent = new Intent(this, DownloadService.class);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    public void unbindDownloadService() {
        // Unbinds only after a binder has arrived; nulling conn makes any later call do nothing.
        if (conn != null && mDownloadService != null) {
            if (conn != null) {
                unbindService(conn);
                conn = null;
            }
            System.gc();
        }
    }

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDownloadService = (DownloadService.MyDownloadBinder) service;
            // Downloads are paused as soon as the binder is delivered.
            mDownloadService.pauseDowningMissions();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDownloadService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);

        filePath = getIntent().getExtras().getString("imageUrl");
        // A "?" marks a remote URL; a local path has none.
        if (filePath.indexOf("?") != -1) {
            // remote file: pause downloads and image loading while playing
            bindDownloadService();
            ImageLoader.getInstance().pause();

            // The query is dropped first so that convertPath finds ".MOV" at the end of the path.
            String highDefinitionVersionPath = filePath.substring(0, filePath.indexOf("?"));
            ThumnailDefinitionVersionPath = this.convertPath(highDefinitionVersionPath);
        } else {
            ThumnailDefinitionVersionPath = filePath;
        }

        // Only the local branch can produce an empty string here, because convertPath always
        // appends "T.MOV".
        if ("".equals(ThumnailDefinitionVersionPath)) {
            ToastUtil.showLongToast(this, App.getInstance().getString(R.string.toast_empty_path));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        //图片加载器重新开启
        if (filePath != null) {
            // Uses the same "?" test as onCreate, so only the remote case resumes loading and
            // downloads.
            if (filePath.indexOf("?") != -1) {
                ImageLoader.getInstance().resume();
                // Skipped if the service has not connected yet or has disconnected, because
                // mDownloadService is then null.
                if (mDownloadService != null) {
                    mDownloadService.restartDownloadingMissions();
                }

                unbindDownloadService();
            }
        }
        super.onDestroy();
    }
}
