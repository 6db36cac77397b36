/*
 * Sets up a screen whose action bar has a title, a left settings button and a right help button;
 * each button shows a toast with its label.
 */
package com.app.elralio.copter.activitys;

import android.os.Bundle;
import android.view.View;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.bean.ActionBarBean;
import com.app.elralio.copter.utils.ToastUtil;

public class Main2Activity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        ActionBarBean actionBarBean=ActionBarBean.build().setTitle("这是个标题")
                .setLeftButton(R.mipmap.ic_settings_white_24dp).setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.showLongToast(getApplicationContext(),"设置");
            }
        }).setRightButton(R.mipmap.ic_help_outline_white_24dp).setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.showLongToast(getApplicationContext(),"帮助");
            }
        });
        // The bean is only configured here, and initActionBar in the base class applies it.
        initActionBar(actionBarBean);


    }
}
