/*
 * Shows three app entries, each described by a holder with a title, an icon and an install flag.
 * One row is inflated per holder and appended to the content layout in the order initContent
 * creates them. Each holder is also set as the click listener for its row's download button.
 */
package com.app.elralio.copter.activitys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class AppStoreActivity extends BaseActivity {

	@ViewInject(R.id.btn_back)
	Button btn_back;
	@ViewInject(R.id.content)
	LinearLayout content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appstore);
		ViewUtils.inject(this);
		initContent();
	}

	/**
	 * Only the first entry is flagged installed; the other two keep the default false, so their
	 * download buttons stay enabled.
	 */
	private void initContent() {
		AppStoreHolder commonHolder = new AppStoreHolder();
		commonHolder.title = getString(R.string.common_version_text);
		commonHolder.imageId = R.mipmap.common_version_icon;
		commonHolder.isInstall = true;
		createAppView(commonHolder);

		AppStoreHolder gyroHolder = new AppStoreHolder();
		gyroHolder.title = getString(R.string.gyro_version_text);
		gyroHolder.imageId = R.mipmap.gyro_version_icon;
		createAppView(gyroHolder);

		AppStoreHolder netHolder = new AppStoreHolder();
		netHolder.title = getString(R.string.net_text);
		netHolder.imageId = R.mipmap.net_version_icon;
		createAppView(netHolder);

	}

	/**
	 * A null holder adds nothing. The row is inflated with no parent, so its layout params come
	 * from content.addView at the end.
	 */
	private void createAppView(AppStoreHolder holder) {
		if (holder != null) {
			View view = LayoutInflater.from(this).inflate(R.layout.app_store_page_widget,
					null);
			TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
			ImageView iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
			TextView btn_download = (TextView) view
					.findViewById(R.id.btn_download);

			tv_title.setText(holder.title);
			iv_icon.setImageResource(holder.imageId);
			btn_download.setOnClickListener(holder);

			// Installed entries get a disabled button relabelled from a string resource; the
			// others keep the label from the row layout.
			if (holder.isInstall) {
				btn_download.setEnabled(false);
				btn_download.setText(getString(R.string.nstalled_text));
			}
			content.addView(view);
		}

	}

	@OnClick({ R.id.btn_back })
	public void ButtonClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	/**
	 * Holds one row's data and also serves as that row's download-button listener, so a single
	 * instance fills both roles.
	 */
	class AppStoreHolder implements View.OnClickListener {
		public int imageId;
		public String title;
		public boolean isInstall = false;

		@Override
		public void onClick(View v) {
		}

	}
}
