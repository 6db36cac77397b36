/*
 * Shows a single photo in a zoomable PhotoView. The path is built from the intent extras: "type"
 * picks the temp or real photo directory from StaticValues, and "photoPath" is appended to it.
 * CopterUtil's bitmap utility loads the file, then PhotoViewAttacher adds pinch-zoom handling.
 */
package com.app.elralio.copter.activitys.share.activitys;

import android.os.Bundle;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.share.value.StaticValues;
import com.app.elralio.copter.utils.CopterUtil;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PreViewOnePicActivity extends BaseActivity{
	private PhotoView iv_photo;
	private PhotoViewAttacher mAttacher;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_pre_view_one_pic);

		displayPhotoPath();

	}

	private void displayPhotoPath() {
		Bundle extras = getIntent().getExtras();
		// Stays empty when "type" is neither "temp" nor "real".
		String path = new String();
		if (extras.getString("type").equals("temp"))
			path = StaticValues.sElralioTempDirPath + extras.getString("photoPath");
		else if (extras.getString("type").equals("real"))
			path = StaticValues.sElralioRealPhotoDirPath + extras.getString("photoPath");
		iv_photo = (PhotoView) findViewById(R.id.ivPreviewingPhoto);
		CopterUtil.newInstance().initBitmapUtils().display(iv_photo, path);
		mAttacher = new PhotoViewAttacher(iv_photo);
	}


}
