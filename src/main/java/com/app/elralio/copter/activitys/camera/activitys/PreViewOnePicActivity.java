/*
 * Shows one photo with pinch zoom. The intent's "type" extra picks the temp or real photo
 * directory from StaticValues, and the "photoPath" extra is appended to it. The result is loaded
 * into a PhotoView through the shared bitmap utility.
 */
package com.app.elralio.copter.activitys.camera.activitys;

import android.os.Bundle;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.camera.value.StaticValues;
import com.app.elralio.copter.utils.CopterUtil;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PreViewOnePicActivity extends BaseActivity {
	private PhotoViewAttacher mAttacher;
	private PhotoView iv_photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_pre_view_one_pic);
		displayPhotoPath();
	}

	private void displayPhotoPath() {
		Bundle bundle = this.getIntent().getExtras();
		// Any type other than "temp" or "real" leaves picPath as an empty string.
		String picPath = new String();
		if(bundle.getString("type").equals("temp")){
			picPath = StaticValues.sElralioTempDirPath + bundle.getString("photoPath");
		}else if(bundle.getString("type").equals("real")){
			picPath = StaticValues.sElralioRealPhotoDirPath + bundle.getString("photoPath");
		}
		iv_photo = (PhotoView) findViewById(R.id.ivPreviewingPhoto);
		// 显示图片的配置
		// 图片缩放
		CopterUtil.newInstance().initBitmapUtils().display(iv_photo, picPath);
		// Attaching PhotoViewAttacher adds zoom and pan gestures to the image view, and the field
		// keeps the attacher referenced.
		mAttacher = new PhotoViewAttacher(iv_photo);
	}
}
