/*
 * Shows the store layout and runs view injection; its click handler has no case except a default
 * that does nothing.
 */
package com.app.elralio.copter.activitys;

import android.os.Bundle;
import android.view.View;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class StoreActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appstore);
		ViewUtils.inject(this);
	}

	@OnClick({})
	public void ButtonClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

}
