/*
 * Loads the page named by the "url" intent extra into the XWalkView from act_video_play, and
 * finishes at once when the extra is missing.
 */
package com.app.elralio.copter.activitys;

import android.os.Bundle;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.WebActivity;
import com.lidroid.xutils.ViewUtils;

import org.xwalk.core.XWalkView;

public class VideoPlayActivity extends WebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_video_play);
		String url = getIntent().getStringExtra("url");
		if (url == null) {
			finish();
		}else {
			ViewUtils.inject(this);
			// mXWalkView is inherited from WebActivity, so the base class can reach the view after
			// it is assigned here.
			mXWalkView = (XWalkView) findViewById(R.id.xWalkView);
			mXWalkView.load(url, null);
		}
	}
}
