/*
 * Shows the app download screen, whose only handled control is a back button that closes the
 * activity.
 */
package com.app.elralio.copter.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class AppDownloadActivity extends BaseActivity {
	
	
	@ViewInject(R.id.app_btn_back)
	ImageButton app_btn_back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_download);
		// Annotation injection needs the layout already set, so it must follow setContentView; it
		// also wires ButtonClick to the back button.
		ViewUtils.inject(this);
	}
	
	@OnClick({R.id.app_btn_back})
	public void ButtonClick(View view) {
		switch(view.getId()) {
		case R.id.app_btn_back:
			finish();
			break;
		}
	}

}
