/*
 * Lets the user crop an image, whose file path arrives as the "image" extra, and returns the crop
 * to the caller as JPEG bytes. The title bar's back button ends with result 0 (RESULT_CANCELED);
 * the finish button asks the ClipImageLayout for the cropped bitmap, compresses it, and returns it
 * as the "bitmap" extra with result -1 (RESULT_OK).
 */
package com.app.elralio.copter.utils.cutview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;

import java.io.ByteArrayOutputStream;

public class CutActivity extends BaseActivity implements View.OnClickListener {

	private Bitmap showBitmap;
	private Bitmap bitmap;
	private ClipImageLayout mClipImageLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cut_activity);
		initView();
	}

	private void initView() {

		mClipImageLayout = (ClipImageLayout) findViewById(R.id.id_clipImageLayout);
		String filePath = getIntent().getStringExtra("image");

		Button ibBack = (Button) findViewById(R.id.ibBack);
		Button ibFinish = (Button) findViewById(R.id.ibFinish);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("裁剪图片");
		mClipImageLayout.setImage(filePath);

		ibBack.setOnClickListener(this);
		ibFinish.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (showBitmap != null) {
			showBitmap.recycle();
			System.gc();
		}

		if (bitmap != null) {
			bitmap.recycle();
			System.gc();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibBack:
			// Back ends with no data intent, while a failed crop below ends with the same code but
			// an empty intent.
			setResult(0);
			finish();
			break;
		case R.id.ibFinish:

			Bitmap bitmap = mClipImageLayout.clip();
			if (bitmap == null) {
				Intent intent = new Intent();
				setResult(0, intent);
				finish();
				break;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// A first pass at quality 100 gives the size that the loop below compares against.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			int quality = 90;
			// Integer division means the loop runs while the output is 103424 bytes or more, since
			// 101*1024 is the first length whose quotient passes 100. Quality steps through 90, 80
			// and so on down to 0, and after the pass at 0 it becomes -10, which ends the loop
			// whatever the size.
			while (baos.toByteArray().length / 1024 > 100 && quality >= 0) {
				baos.reset();
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos); // 每次都减少10
				quality -= 10;
			}

			// Whatever the last pass wrote is returned, even if it is still over the limit after
			// quality 0.
			byte[] datas = baos.toByteArray();
			Intent intent = new Intent();
			intent.putExtra("bitmap", datas);
			setResult(-1, intent);
			finish();
			break;
		default:
			break;
		}

	}

}
