/*
 * Guides the user through updating the aircraft's flight controller. It downloads an optional
 * bootloader and then a firmware image into the temp directory, checks each file against MD5
 * values from the VersionInfo extra, and then sends them to the aircraft through copterClient,
 * bootloader first. The integer pageType records the stage (0 start, 1 downloading, 2 download
 * failed, 3 downloaded, 5 upload failed, 6 uploaded) and decides what the single action button
 * does next. Upload stages run as Handler messages: 2 sends the bootloader and queues 3 two
 * seconds after it succeeds, 3 sends the firmware, and 1 shows the final screen 20 seconds after
 * the firmware succeeds. Cancelling removes a queued firmware stage and stops both kinds of
 * transfer.
 */
package com.app.elralio.copter.activitys;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.camera.value.StaticValues;
import com.app.elralio.copter.activitys.camera.youku.uploader.Util;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.bean.VersionInfo;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.utils.PropertiesUtils;
import com.app.elralio.copter.utils.ToastUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;

/**
 * Implements OnClickListener itself, so both buttons share onClick, which dispatches first on view
 * id and then on pageType.
 */
public class UpdateFirmwareActivity extends BaseActivity implements View.OnClickListener {

    TextView btnCancel;
    private TextView btnUpdate;
    float fileSize = 60;
    Handler handler;
    ProgressBar pbProgress;
    /**
     * Highest upload percent shown in the current upload stage. It is reset to 0 before each
     * bootloader or firmware transfer, so within one stage the bar only moves forward.
     */
    int progressHead = 0;
    /**
     * Stage code read by onClick and isCancelUpdate. The values assigned here are 0, 1, 2, 3, 5
     * and 6; 4 is never assigned.
     */
    int pageType = 0;
    LinearLayout llProgressBar;
    TextView tvIconDownloadSuccess;
    TextView tvPercentNearProgressBar;
    TextView tvTitle;
    float seconds = 0;
    /**
     * Taken from versionInfo.url. It serves both as the name appended to the download base URL and
     * as the file name under the temp directory.
     */
    String firmwareName = "";
    /**
     * Taken from versionInfo.size and shown multiplied by 1024 with a KB suffix, so a size of 2.5
     * displays as 2560KB.
     */
    float firmwareSize;
    /**
     * An empty string means there is no bootloader step, so download and upload both go straight
     * to the firmware.
     */
    String bootloaderName = "";
    VersionInfo versionInfo;
    TextView tvPercent;
    TextView tvIconWarming;
    TextView tvUpdateCotent;
    //diappear in 20s
    int diappearSecondsLeft = 20000;
    TextView tvFirmwareVersion;
    TextView tvFirmwareSize;
    /**
     * Stays -1 until the battery broadcast arrives. Since -1 fails the greater-than-20 test, an
     * upload tried before any reading is refused with the low phone battery dialog.
     */
    int phoneBatteryPercent = -1;
    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the latest status at
     * once. Unregistering inside onReceive turns this into a one-time read of the level extra,
     * which defaults to 0 when absent.
     */
    private BroadcastReceiver mBatInfoReveiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.unregisterReceiver(this);
            phoneBatteryPercent = intent.getIntExtra("level", 0);
        }
    };
    /**
     * Most recent dialog from showMyDialog, kept so that its button listener can dismiss it.
     */
    AlertDialog ad = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_firmware);
        Intent intent = getIntent();
        // VersionInfo carries the file names, size, MD5 values, version text and description that
        // drive the whole screen.
        versionInfo = (VersionInfo) intent.getExtras().getSerializable("updateInfo");
        if (versionInfo == null) {
            finish();
        } else if (CopterClient.armed || GhostBaseActivity.isFlying) {
            finish();
        } else {
            firmwareName = versionInfo.url;
            firmwareSize = versionInfo.size;
            bootloaderName = versionInfo.bootload;

            initView();
            // Created in onCreate without a looper argument, so it runs on the main thread. It
            // drives the upload stages in order; its message numbers are stage steps, not pageType
            // values.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        // Final screen, posted 20 seconds after firmware success. It only changes
                        // views and leaves pageType at 6.
                        case 1:
                            tvIconDownloadSuccess.setBackgroundResource(R.mipmap.ic_choose_pressed);
                            tvTitle.setText(getString(R.string.aircraft_update_success));
                            tvUpdateCotent.setText("");
                            tvPercent.setText("");
                            tvPercentNearProgressBar.setVisibility(View.GONE);
                            pbProgress.setVisibility(View.INVISIBLE);
                            tvPercentNearProgressBar.setVisibility(View.INVISIBLE);
                            tvFirmwareSize.setVisibility(View.GONE);
                            break;
                        case 2://先刷bootloader 再刷firmware
                            // Refuses a bootloader name that resolves outside the temp directory
                            // and reports it as an upload failure.
                            if (!isInTempDir(bootloaderName)) {
                                uploadFirmwareFailed();
                                break;
                            }
                            try {
                                // Reset so this stage's bar starts from zero instead of the
                                // previous stage's value.
                                progressHead = 0;

                                copterClient.uploadFile(false, true, new File(StaticValues.sElralioTempDirPath + bootloaderName), new CopterClient.OnUploadListener() {
                                    @Override
                                    public void onProgress(final long current, final long total) {
                                        UpdateFirmwareActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Worked example: current 512 of total 2048 gives
                                                // 0.25, shown as 25%. A later smaller report such as
                                                // 20% leaves the bar at 25, because progressHead
                                                // only rises.
                                                double process = ((double) current) / ((double) total);
                                                int result = (int) (100 * process);
                                                if (result > progressHead) {
                                                    progressHead = result;
                                                }
                                                pbProgress.setProgress(progressHead);
                                                tvPercentNearProgressBar.setText(String.valueOf(progressHead) + "%");
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess() {
                                        UpdateFirmwareActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pbProgress.setProgress(100);
                                                tvPercentNearProgressBar.setText("100%");
                                                // The firmware upload starts two seconds later as
                                                // message 3. Cancelling during that gap removes the
                                                // queued message.
                                                handler.sendEmptyMessageDelayed(3, 2000L);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure() {
                                        UpdateFirmwareActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                uploadFirmwareFailed();
                                            }
                                        });
                                    }
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 3:
                            // Same containment check, applied to the firmware name.
                            if (!isInTempDir(firmwareName)) {
                                uploadFirmwareFailed();
                                break;
                            }
                            try {
                                progressHead = 0;
                                // Firmware transfer. It differs from the bootloader call only in
                                // the second flag and the file, and on success it ends the flow
                                // instead of queuing another stage.
                                copterClient.uploadFile(false, false, new File(StaticValues.sElralioTempDirPath + firmwareName), new CopterClient.OnUploadListener() {
                                    @Override
                                    public void onProgress(final long current, final long total) {
                                        UpdateFirmwareActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                double process = ((double) current) / ((double) total);
                                                int result = (int) (100 * process);
                                                if (result > progressHead) {
                                                    progressHead = result;
                                                }
                                                pbProgress.setProgress(progressHead);
                                                tvPercentNearProgressBar.setText(String.valueOf(progressHead) + "%");
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess() {
                                        UpdateFirmwareActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                uploadFirmwareSuccessful();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure() {
                                        UpdateFirmwareActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                uploadFirmwareFailed();
                                            }
                                        });
                                    }
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            };
            // Registered only on the path that builds the views, so the phone battery is read only
            // when the screen is actually in use.
            registerReceiver(mBatInfoReveiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    /**
     * Sets pageType 6, so the button closes the screen and back or cancel finish without the
     * confirm dialog. It schedules message 1 after diappearSecondsLeft milliseconds and posts
     * DISAPPEAR_RED_POINT on the default EventBus.
     */
    public void uploadFirmwareSuccessful() {
        pageType = 6;
        btnCancel.setVisibility(View.GONE);
        tvTitle.setText(getString(R.string.firmware_upload_success));
        tvIconDownloadSuccess.setBackgroundResource(R.mipmap.ic_choose_pressed);
        tvIconDownloadSuccess.setVisibility(View.VISIBLE);

        tvPercentNearProgressBar.setText("100%");
        tvPercent.setVisibility(View.GONE);
        tvIconWarming.setVisibility(View.GONE);
        pbProgress.setProgress(100);
        tvUpdateCotent.setText(getString(R.string.rebooting_aircraft));
        handler.sendEmptyMessageDelayed(1, diappearSecondsLeft);
        btnUpdate.setText(getString(R.string.close));
        btnUpdate.setEnabled(true);
        btnUpdate.setBackgroundResource(R.mipmap.btn_yellow_rect_press);

        EventBus.getDefault().post(new MessageEvent(EventType.DISAPPEAR_RED_POINT));
    }


    /**
     * Sets pageType 5, so the next press reruns uploadBootloaderOrFirmware, which starts again
     * with the bootloader when one is named. The failed drawable stays until reInitProgress
     * restores the normal one.
     */
    public void uploadFirmwareFailed() {
        pageType = 5;
        ToastUtil.showLongToast(this, getString(R.string.firmware_upload_failed));
        pbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.pb_firmware_progress_failed));
        btnUpdate.setText(getString(R.string.reupload));
        btnUpdate.setEnabled(true);
        btnUpdate.setBackgroundResource(R.mipmap.btn_yellow_rect_press);
    }

    /**
     * Must run after setContentView, because it looks up views in that layout, and after
     * versionInfo is set, because it fills the version, size and description from it.
     */
    public void initView() {
        btnCancel = (TextView) findViewById(R.id.btnCancel);
        tvIconDownloadSuccess = (TextView) findViewById(R.id.tvIconDownloadSuccess);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        pbProgress = (ProgressBar) findViewById(R.id.pbProgress);
        llProgressBar = (LinearLayout) findViewById(R.id.llProgressBar);
        tvPercentNearProgressBar = (TextView) findViewById(R.id.tvPercentNearProgressBar);
        btnUpdate = (TextView) findViewById(R.id.btnUpdate);
        tvPercent = (TextView) findViewById(R.id.tvPercent);
        tvUpdateCotent = (TextView) findViewById(R.id.tvUpdateCotent);
        tvIconWarming = (TextView) findViewById(R.id.tvIconWarming);
        tvFirmwareVersion = (TextView) findViewById(R.id.tvFirmwareVersion);
        tvFirmwareSize = (TextView) findViewById(R.id.tvFirmwareSize);


        btnUpdate.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        tvFirmwareVersion.setText(getString(R.string.version) + versionInfo.version);
        // Float concatenation: a size of 1.5 gives 1536.0 followed by KB.
        tvFirmwareSize.setText(getString(R.string.size) + versionInfo.size * 1024.0F + "KB");
        tvUpdateCotent.setText(versionInfo.content);
    }

    @Override
    public void onBackPressed() {
        isCancelUpdate();
    }

    /**
     * Before pageType 6, asks for confirmation. On yes, it removes a queued firmware stage, asks
     * the copter client to cancel the ROM update and cancels any HTTP download, each guarded
     * against null, then finishes. Declining leaves every transfer running.
     */
    public void isCancelUpdate() {
        if (pageType != 6) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.is_cancel_update_firmware))
                    .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (handler != null) {
                                handler.removeMessages(3);
                            }
                            if (copterClient != null) {
                                copterClient.cancelRomUpdate();
                            }
                            if (httpHandler != null) {
                                httpHandler.cancel();
                            }
                            finish();
                        }
                    }).setNegativeButton(getString(R.string.cancel), null)
                    .show();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The cancel button and back both go through isCancelUpdate. The update button first
        // reveals the progress area and then acts by pageType.
        switch (v.getId()) {
            case R.id.btnCancel:
                isCancelUpdate();
                break;
            case R.id.btnUpdate:
                llProgressBar.setVisibility(View.VISIBLE);
                // pageType 1 (downloading) has no case, and the button is disabled during that
                // stage.
                switch (pageType) {
                    case 0:
                        downloadBootloaderOrFirmware();
                        break;
                    case 2:
                        downloadBootloaderOrFirmware();
                        break;
                    case 3:
                        uploadBootloaderOrFirmware();
                        break;
                    case 5:
                        uploadBootloaderOrFirmware();
                        break;
                    case 6:
                        finish();
                        break;
                }

                break;
        }
    }

    /**
     * Handle of the current download, replaced by each getFile call, so only the latest download
     * in a chain can be cancelled.
     */
    HttpHandler httpHandler;


    /**
     * Downloads URL into the temp directory under fileName and chains the next step. A name
     * containing Boot is checked against btmd5 and, on a match, starts the firmware download. A
     * name containing Elralio is checked against fwmd5 and moves to pageType 3. A name containing
     * neither triggers no further step.
     */
    public void getFile(String URL, final String fileName) {
        tvPercent.setText(getString(R.string.downloading_please_wait));

        // A name that resolves outside the temp directory is reported as a failed download without
        // contacting the server.
        if (!isInTempDir(fileName)) {
            fileDownloadFailed(getString(R.string.download_failed));
            return;
        }
        final String realPath = StaticValues.sElralioTempDirPath + fileName;
        HttpUtils httpUtils = new HttpUtils(URL);
        httpHandler = httpUtils.download(URL, realPath, new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                LogUtils.d(fileName + " download success!");
                pbProgress.setProgress(100);
                // The MD5 is computed on the saved file. A missing expected value counts as a
                // mismatch.
                String fileMd5 = Util.getFileMD5(realPath);
                if (fileName.contains("Boot")) {//校验
                    if (versionInfo.btmd5 != null && (fileMd5.equals(versionInfo.btmd5))) {
                        getFile(PropertiesUtils.APK_BASE_URL.value() + firmwareName, firmwareName);
                    } else {
                        fileDownloadFailed(getString(R.string.file_check_failed));
                    }
                } else if (fileName.contains("Elralio")) {
                    if (versionInfo.fwmd5 != null && (fileMd5.equals(versionInfo.fwmd5))) {
                        fileDownloadSuccessful();
                    } else {
                        fileDownloadFailed(getString(R.string.file_check_failed));
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                ToastUtil.showLongToast(getApplicationContext(), getString(R.string.download_failed_please_try_again));
                fileDownloadFailed(getString(R.string.download_failed));
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);

                // Rounded half-up to two decimals before scaling: 1 of 3 gives 0.3333, which
                // rounds to 0.33 and sets the bar to 33.
                double process = ((double) current) / ((double) total);
                BigDecimal bigDecimal = new BigDecimal(process);
                bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
                process = bigDecimal.doubleValue();

                int result = (int) (100 * process);
                pbProgress.setProgress(result);
                if (fileName.contains("Elralio")) {
                    // Byte counts are shown only for the firmware and are derived from
                    // firmwareSize, not from the server's total. For example, size 2.5 at 0.33
                    // shows 844KB/2560KB.
                    tvPercent.setText(String.valueOf((int) (firmwareSize * process * 1024.0)) + "KB/" + String.valueOf((int) (firmwareSize * 1024.0)) + "KB");
                }

            }
        });
    }


    /**
     * pageType 3 makes the next press start the upload. The bar stays hidden until
     * uploadBootloaderOrFirmware resets it and shows it again.
     */
    public void fileDownloadSuccessful() {
        pageType = 3;
        btnUpdate.setEnabled(true);
        btnUpdate.setText(getString(R.string.upload_firmware));
        tvTitle.setText(getString(R.string.firmware_had_been_downloaded));
        btnUpdate.setEnabled(true);
        btnUpdate.setBackgroundResource(R.mipmap.btn_yellow_rect_press);
        tvIconDownloadSuccess.setBackgroundResource(R.mipmap.ic_choose_pressed);
        tvIconDownloadSuccess.setVisibility(View.VISIBLE);
        tvPercent.setText("");
        pbProgress.setVisibility(View.INVISIBLE);
        tvUpdateCotent.setText(getString(R.string.please_notice_followed_when_uploading_firmware));
    }

    /**
     * pageType 2 makes the next press restart from downloadBootloaderOrFirmware. A failed firmware
     * check therefore downloads the bootloader again as well, when one is named.
     */
    public void fileDownloadFailed(String msg) {
        pageType = 2;
        ToastUtil.showLongToast(getApplicationContext(), msg);
        btnUpdate.setText(getString(R.string.redownload));
        btnUpdate.setEnabled(true);
        btnUpdate.setBackgroundResource(R.mipmap.btn_yellow_rect_press);
        pbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.pb_firmware_progress_failed));
        tvPercent.setText(getString(R.string.download_failed));
    }

    /**
     * Upload starts only when the phone battery is above 20, the aircraft battery is above 20 and
     * at most 100, the copter is connected and it is not armed. Otherwise exactly one dialog
     * appears, the first match in this order: not connected, low phone battery, aircraft reading
     * above 100, low aircraft battery, armed. Together these cases cover every way the check can
     * fail.
     */
    public void uploadBootloaderOrFirmware() {
        tvPercentNearProgressBar.setText("0%");
        tvIconDownloadSuccess.setBackgroundResource(R.mipmap.ic_choose_pressed);
        tvTitle.setText(getString(R.string.firmware_had_been_downloaded));
        if (phoneBatteryPercent > 20 && CopterClient.battery_remaining > 20 && CopterClient.battery_remaining <= 100 && GhostBaseActivity.copterClient.isCopterConnected() && !CopterClient.armed) {
            reInitProgress();
            tvPercentNearProgressBar.setVisibility(View.VISIBLE);
            btnUpdate.setText(getString(R.string.uploading_firmware));
            btnUpdate.setEnabled(false);
            btnUpdate.setBackgroundResource(R.mipmap.btn_disable);
            tvIconWarming.setVisibility(View.VISIBLE);
            tvPercent.setText(getString(R.string.attention_focus));
            // An empty bootloader name starts directly at the firmware stage (message 3).
            // Otherwise the bootloader stage (message 2) runs first and queues the firmware
            // itself.
            if (bootloaderName.equals("")) {
                handler.sendEmptyMessage(3);
            } else {
                handler.sendEmptyMessage(2);
            }
        } else {
            if (!GhostBaseActivity.copterClient.isCopterConnected()) {
                showMyDialog("", getString(R.string.plane_unconnect), getString(R.string.sure));
            } else if (phoneBatteryPercent <= 20) {
                showMyDialog("", getString(R.string.your_phone_battery_less_than_20_percent), getString(R.string.sure));
            } else if (CopterClient.battery_remaining > 100) {//疑难问题，当使用USB连接时
                showMyDialog("", getString(R.string.do_not_use_usb_to_energy_your_plane), getString(R.string.sure));
            } else if (CopterClient.battery_remaining <= 20) {
                showMyDialog("", getString(R.string.your_aircraft_power_less_than_20_percent), getString(R.string.sure));
            } else if (CopterClient.armed) {
                showMyDialog("", getString(R.string.your_aircraft_is_unlocked_can_not_upload_firmware), getString(R.string.sure));
            }
        }
    }

    /**
     * Without a network, only a toast appears and pageType is unchanged. Otherwise it enters
     * pageType 1 and starts the first download of the chain.
     */
    public void downloadBootloaderOrFirmware() {
        if (!isNetworkConnected(this)) {
            ToastUtil.showLongToast(this, getString(R.string.network_unconnect));
        } else {
            pageType = 1;
            reInitProgress();
            btnUpdate.setText(getString(R.string.downloading_new_firmware));
            btnUpdate.setEnabled(false);
            btnUpdate.setBackgroundResource(R.mipmap.btn_disable);
            //先下载bootloader，然后再下载固件
            if (bootloaderName.equals("")) {
                getFile(PropertiesUtils.APK_BASE_URL.value() + firmwareName, firmwareName);
            } else {
                getFile(PropertiesUtils.APK_BASE_URL.value() + bootloaderName, bootloaderName);
            }
        }
    }

    /**
     * Returns true only when an active network exists, reports connected and has state CONNECTED.
     * Any exception, as well as a missing service, yields false.
     */
    public boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Resolves both the temp directory and the target to canonical absolute paths and requires the
     * target to lie inside that directory. The directory is the parent of the temp path plus a
     * dummy name x; with a temp path of /data/tmp/ this is /data/tmp, and with no parent it falls
     * back to the current directory. A name such as ../other.bin resolves beside the directory and
     * returns false. Null and I/O errors also return false.
     */
    private boolean isInTempDir(String fileName) {
        if (fileName == null) {
            return false;
        }
        try {
            File baseParent = new File(StaticValues.sElralioTempDirPath + "x").getParentFile();
            File base = (baseParent == null ? new File("") : baseParent).getAbsoluteFile().getCanonicalFile();
            File target = new File(StaticValues.sElralioTempDirPath + fileName).getAbsoluteFile().getCanonicalFile();
            String basePath = base.getPath();
            // Appending the separator stops a sibling directory such as tmp2 from matching the
            // prefix tmp.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return target.getPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Restores the normal progress drawable after a failure drawable and clears the bar and
     * percent text. It is called at the start of each download and upload attempt.
     */
    public void reInitProgress() {
        tvPercent.setText("");
        pbProgress.setVisibility(View.VISIBLE);
        pbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.pb_firmware_progress));
        seconds = 0;
        pbProgress.setProgress(0);
    }

    /**
     * 显示自定义对话框
     */
    private void showMyDialog(String title, String msg, String btnStr) {
        // show() runs first, and then the window's content is replaced with dialog_checking, so
        // the builder's default layout is discarded. Touches outside do not close the dialog; its
        // single button only dismisses it.
        ad = new AlertDialog.Builder(this).create();
        ad.show();
        ad.setCanceledOnTouchOutside(false);
        Window window = ad.getWindow();
        window.setContentView(R.layout.dialog_checking);
        TextView tvCancel = (TextView) window.findViewById(R.id.tvCancel);
        window.findViewById(R.id.tvTitle).setVisibility(View.VISIBLE);
        window.findViewById(R.id.tvInfo).setVisibility(View.VISIBLE);
        ((TextView) window.findViewById(R.id.tvTitle)).setText(title);
        ((TextView) window.findViewById(R.id.tvInfo)).setText(msg);
        ((TextView) window.findViewById(R.id.tvCancel)).setText(btnStr);
        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });
    }

}
