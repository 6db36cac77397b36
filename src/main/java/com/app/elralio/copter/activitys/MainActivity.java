/*
 * Acts as the start-up screen that checks the config files before the app proper opens. The first
 * focus gain builds the list of files the property switches enable and hands it to
 * ConfigFileHelper, which reports progress in tvLoadInfo. On success the app moves to
 * HomePage2Activity. A failure with no code reports the device details to a server and shows an
 * error dialog, and code 1 simply closes the screen.
 */
package com.app.elralio.copter.activitys;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.utils.PropertiesUtils;
import com.app.elralio.copter.utils.file.ConfigFile;
import com.app.elralio.copter.utils.file.ConfigFileHelper;
import com.app.elralio.copter.utils.file.HardwareUtil;
import com.app.elralio.copter.utils.file.SoFile;
import com.app.elralio.copter.utils.file.ZipConfigFile;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    @ViewInject(R.id.tvLoadInfo)
    private TextView tvLoadInfo;

    //仅在首次获得焦点时检查配置文件
    private boolean isInitialed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewUtils.inject(this);
        //屏幕常亮
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes many times over the screen's life; the flag limits the check to the first
        // one, after the window is visible.
        if (!isInitialed) {
            isInitialed = true;
            checkConfigFiles();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void checkConfigFiles() {
        List<ConfigFile> configFiles = new ArrayList<>();
        // Boolean.valueOf is true only for "true" (any case), so any other value or null leaves
        // the file out.
        if (Boolean.valueOf(PropertiesUtils.SWTICH_CROSSWALK.value())) {
            configFiles.add(new SoFile(ConfigFile.XWALK_CORE_NAME));
        }

        if (Boolean.valueOf(PropertiesUtils.SWTICH_GPS_DATA.value())) {
            configFiles.add(new ZipConfigFile(ConfigFile.GPS_ZIP_FILE));
        }

        // tvLoadInfo is passed in so the helper can show load progress on this screen.
        ConfigFileHelper helper = new ConfigFileHelper(this, configFiles, tvLoadInfo);
        helper.loadAllData(new ConfigFile.ConfigLoadCallback() {
            @Override
            public void onFailure(int... code) {
                // No code means the device cannot load the files: its info is uploaded and the
                // user gets a dialog whose button closes the app.
                if (code == null || code.length == 0) {
                    uploadUnsupportMobileInfo();
                    showAlertDialog();

                } else if (code[0] == 1) {
                    finish();
                }
            }

            @Override
            public void onSuccess() {
                // Start-up ends here: the home screen opens and this screen finishes, so Back will
                // not return to it.
                Intent enterMapView = new Intent(MainActivity.this, HomePage2Activity.class);
                startActivity(enterMapView);
                finish();
            }
        });
    }

    private void showAlertDialog() {
        Dialog dialog = new Dialog(this, R.style.myDialog);
        // The dialog is shown before its content is set, so getWindow() is used to put in the
        // layout and find the button.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_error);
        window.findViewById(R.id.tvEnter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void uploadUnsupportMobileInfo() {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        // Builds a single text field of device model, OS release and CPU arch, separated by " , ".
        String info = "model : " + Build.MODEL + " , " + "os : " + Build.VERSION.RELEASE + " , " + "cup : " + HardwareUtil.getCpuArch();
        params.addBodyParameter("info", info);
        // Fire and forget: the outcome is only logged, and nothing waits on it.
        httpUtils.send(HttpRequest.HttpMethod.POST, PropertiesUtils.UPLOAD_ERROR_MOBILE_INFO.value(), params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.d("success");
            }

            @Override
            public void onFailure(HttpException e, String s) {
                LogUtils.d("failure");
            }
        });
    }
}
