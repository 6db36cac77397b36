/*
 * Shows the customer service page and turns each tapped entry into an outside action: a direct
 * phone call, a web page in the browser, or a dialog that saves a QR image to the device's
 * pictures. Which page the social and account entries open depends on whether VoiceUtil reports
 * Chinese. In the Chinese case the account entries open the weChatShare dialog instead of a
 * browser, and saveToAlbum is reached only from that dialog's save button.
 */
package com.app.elralio.copter.activitys.fragments;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.fragments.base.BaseFragment;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.PropertiesUtils;
import com.app.elralio.copter.utils.ToastUtil;
import com.app.elralio.copter.utils.VoiceUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class CustomerServiceFragment extends BaseFragment {

	/**
	 * Bound by ViewUtils.inject in onCreateView; the whole row is clickable and dials the same
	 * number as btn_callCustomerService.
	 */
	@ViewInject(R.id.ll_customer)
	LinearLayout ll_customer;
	
	@ViewInject(R.id.btn_callCustomerService)
	TextView btn_callCustomerService;
	@ViewInject(R.id.btn_website)
	TextView btn_website;
	@ViewInject(R.id.btn_socially)
	TextView btn_socially;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fm_customer_service, container, false);
		// Injection runs on the inflated view before it is returned, since both the ViewInject
		// fields and the OnClick routing to OnClickEvent are wired here.
		ViewUtils.inject(this, view);
		return view;
	}
	
	private void call() {//直接拨打客服电话
		// ACTION_CALL starts the call without the dialer screen, which Android allows only with
		// the CALL_PHONE permission; the string resource is parsed as the whole URI, so it must
		// carry the tel: scheme rather than a bare number.
		Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse(getString(R.string.customer_service_phone_number_text)));
		startActivity(intent);
	}

	@Override
	@OnClick({R.id.ll_customer,R.id.btn_callCustomerService, R.id.btn_website, R.id.btn_socially,R.id.wechataccount, R.id.officalAccunt})
	public void OnClickEvent(View v) {
		switch (v.getId()) {
			case R.id.ll_customer:
				call();
				break;
			case R.id.btn_callCustomerService:
				call();
				break;
			// Both account entries share one branch: in Chinese they show the QR dialog, and in
			// any other language they open ELRALIO_FACEBOOK_URL.
			case R.id.wechataccount:
			case R.id.officalAccunt:
				if (VoiceUtil.getInstance().isChinese()) {
					weChatShare();
				} else {
					CopterUtil.newInstance().openBrowser(getActivity(), PropertiesUtils.ELRALIO_FACEBOOK_URL.value());
				}
				break;
			case R.id.btn_website:
				CopterUtil.newInstance().openHomePage(getActivity());
				break;
			case R.id.btn_socially:
				if (VoiceUtil.getInstance().isChinese()) {
					CopterUtil.newInstance().openBrowser(getActivity(), PropertiesUtils.ELRALIO_WEIBO_URL.value());
				} else {
					CopterUtil.newInstance().openBrowser(getActivity(), PropertiesUtils.ELRALIO_TWITTER_URL.value());
				}
				break;
		}
	}

	public void weChatShare() {
		final Dialog wechatshare = new Dialog(getActivity(), R.style.Dialog_Fullscreen);
		wechatshare.show();
		// Not cancelable, so the back key and outside touches leave it open; only the save and
		// close buttons below dismiss it.
		wechatshare.setCancelable(false);
		Window window = wechatshare.getWindow();
		window.setContentView(R.layout.dialog_wechat_share);
		window.findViewById(R.id.btnSaveToAlbum).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The image is written on the UI thread before dismiss is called.
				saveToAlbum();
				wechatshare.dismiss();
			}
		});

		window.findViewById(R.id.ibClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wechatshare.dismiss();
			}
		});
	}
	
	public void saveToAlbum() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "WechatQR");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// Inserting the row first yields the content URI that the PNG bytes are then written into;
		// each save inserts another row with the same display name.
		Uri uri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Bitmap bitmap= BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.icon_wechat_qr);

		try {
			OutputStream os = getActivity().getContentResolver().openOutputStream(uri);
			// PNG is lossless, so the encoder ignores the quality value 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached after the try block whether or not the write threw, since both exceptions are
		// only printed.
		ToastUtil.showLongToast(getActivity(),getString(R.string.saved_to_album));
	}
}
