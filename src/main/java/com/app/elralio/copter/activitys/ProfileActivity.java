/*
 * Shows the signed-in user's profile and flight totals and lets the user edit nickname, sex,
 * domicile and portrait. The profile is fetched on each window focus change until one has been
 * parsed, then setProfile fills the views and saves it. Tapping the nickname opens an edit dialog
 * that writes into the same profile object and posts it to the server. A portrait from the camera
 * (request 1002) or the gallery (request 1000) is always sent to CutActivity (request 1001), and
 * its cropped result waits in portraitBitmap until the next save. Flight totals arrive as a
 * GET_COPTER_DATA event after onCreate asks CopterData for them.
 */
package com.app.elralio.copter.activitys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.bean.CopterData;
import com.app.elralio.copter.bean.ProfileBean;
import com.app.elralio.copter.bean.UserBean;
import com.app.elralio.copter.dialog.DialogFactory;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.utils.AuthCodeUtil;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.PictureOpration;
import com.app.elralio.copter.utils.PropertiesUtils;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.app.elralio.copter.utils.cutview.CutActivity;
import com.app.elralio.copter.utils.file.ConfigFile;
import com.app.elralio.copter.utils.http.EhHttpUtils;
import com.app.elralio.copter.utils.http.HttpCallback;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * 个人资料详情界面
 * @ClassName:ProfileActivity
 *
 */
public class ProfileActivity extends BaseActivity {

	/**
	 * Null until a GET_PROFILE reply parses or the edit dialog's Done creates one; while null,
	 * every window focus change fetches again.
	 */
	private ProfileBean profile;
	/**
	 * The camera writes its full-size picture here, and request 1002 later crops this same file
	 * rather than reading the returned Intent.
	 */
	private static final File PHOTO_FILE = new File(ConfigFile.CONFIG_SD_PATH, "portraitPhoto.jpg");
	private static Uri imageUri;
	/**
	 * Static so onActivityResult can put the cropped picture into the open edit dialog; it is
	 * reassigned each time editProfile builds a dialog.
	 */
	private static ImageView ivEditPortrait;
	/**
	 * Holds the cropped portrait until the next profile save. Being static, it is reset here only
	 * on logout, so a later save by the same user re-uploads the same picture.
	 */
	private static Bitmap portraitBitmap;
	
	@ViewInject(R.id.totalDistance) private TextView totalDistance;
	@ViewInject(R.id.totalTime) private TextView totalTime;
	@ViewInject(R.id.totalHeight) private TextView totalHeight;

	@ViewInject(R.id.idDetail) private TextView idDetail; // nickname
	@ViewInject(R.id.iconGender) private ImageView iconGender; // sex
	@ViewInject(R.id.tvUserID) private TextView tvUserID; // account
	@ViewInject(R.id.tvDomicile) private TextView tvDomicile; // location
	@ViewInject(R.id.tvLastPlace) private TextView tvLastPlace; // last_location
	@ViewInject(R.id.tvLoginTime) private TextView tvLoginTime; // last_time
	@ViewInject(R.id.ivPortrait) private static ImageView ivPortrait; // ico

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_profile); 
		ViewUtils.inject(this);
		CopterData.getCopterData().getCopterDataByNet();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus changes can happen many times, so this guard limits the fetch to the period before
		// a profile exists; an empty, "-2" or unparsable reply leaves it null and the next focus
		// change retries.
		if (profile == null) {
			getProfileInfo();
		}
	}
	
	@Override
	@OnClick(value = {R.id.ibBack, R.id.tvNick, R.id.btnChangePassword, R.id.btnLogout})
	public void OnClickEvent(View view) {
		super.OnClickEvent(view);
		switch (view.getId()) {
		case R.id.ibBack:
			// Opens ChatActivity2 first and then closes this screen with the normal back action.
			startActivity(new Intent(getApplicationContext(),ChatActivity2.class));
			
			onBackPressed();
			break;
		case R.id.tvNick:
			editProfile();
			break;
		case R.id.btnChangePassword:	
			Intent intent = new Intent(ProfileActivity.this,FindPasswordActivity.class);
			UserBean userBean =	UserBean.getUser();  
			if (userBean!=null) {
				Bundle bundle = new Bundle();
				LogUtils.d(userBean.getSimpleName());
				// The account name is passed only when a user is logged in; otherwise the password
				// screen opens with no extra.
				intent.putExtra("user_name_key",userBean.getSimpleName());  
				
				startActivity(intent); 
			}else{
				startActivity(intent);
			}
		
			// This screen is closed, so returning from the password screen does not land back
			// here.
			finish();
			
			break;
		case R.id.btnLogout:
			logout();
			break;

		default:
			break;
		}
	}
	
	private void logout() {
		// Clears the network state, the stored user and the cached portrait before showing the
		// login screen, so the next user does not inherit the picture.
		CopterUtil.newInstance().clearElralioNet();
		UserBean.clearUserInfo();
		portraitBitmap = null;
		startActivity(new Intent(ProfileActivity.this, LoginActivity.class));
		finish();
	}
	
	/**
	 * Edit profile info, such as nick name, gender, domicile and portrait.
	 * @description 编辑资料弹出对话框
	 */
	private void editProfile() {
		final Dialog ad = new AlertDialog.Builder(this).create(); 
		// The content view is set after show(), because an AlertDialog builds its own layout when
		// first shown and would replace an earlier one.
		ad.show(); 
		ad.setCanceledOnTouchOutside(false);
		// Clearing these flags lets the EditTexts inside the AlertDialog take focus and raise the
		// soft keyboard.
		ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		Window window = ad.getWindow(); 
		window.setContentView(R.layout.dialog_edit_profile);
		TextView tvDone = (TextView) window.findViewById(R.id.tvDone);
		final EditText etNick = (EditText) window.findViewById(R.id.etNick);
		final RadioGroup rgSex = (RadioGroup) window.findViewById(R.id.rgSex);
		final EditText etDomicile = (EditText) window.findViewById(R.id.etDomicile);
		ivEditPortrait = (ImageView) window.findViewById(R.id.ivEditPortrait); 
		
		ivEditPortrait.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChoosePortraitDialog();
			}
		});
		
		if (profile != null) {
			etNick.setText(profile.nick); 
			// Any value other than 1 selects male, including the default of a freshly created
			// bean.
			if (profile.sex == 1) {
				rgSex.check(R.id.rbFemale);
			} else {
				rgSex.check(R.id.rbMale);
			}
			etDomicile.setText(profile.location); 
			CopterUtil.newInstance().initBitmapUtils().display(ivEditPortrait, 
					PropertiesUtils.PORTRAIT_BASE_URL.value() + profile.ico);
		}

		window.findViewById(R.id.ibClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ad.dismiss();
			}
		});
		
		tvDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Edits go straight into the shared profile object before the server answers, and
				// updateProfileInfo later displays that same object.
				if (profile == null) {
					profile = new ProfileBean();
				}
				profile.location = etDomicile.getText().toString();
				// Encoded as 1 for female and 2 for male, matching what setProfile reads back.
				profile.sex = rgSex.getCheckedRadioButtonId() == R.id.rbFemale ? 1:2;
				profile.nick = etNick.getText().toString();
				if (StringUtil.isBlank(profile.nick)) {
					ToastUtil.showLongToast(getApplicationContext(), getString(R.string.nick_name_can_not_be_empty_text));
				} else {
					updateProfileInfo(ad, profile);
				}
			}
		});
	}
	
	/**
	 * 显示照相机和打开图库选项界面
	 */
	private void showChoosePortraitDialog() {
		final AlertDialog ad = new AlertDialog.Builder(this).create(); 
		ad.show(); 
		Window window = ad.getWindow(); 
		window.setContentView(R.layout.dialog_select_picture);
		ImageButton ibCamera = (ImageButton) window.findViewById(R.id.ibCamera);
		ImageButton ibPicture = (ImageButton) window.findViewById(R.id.ibPicture);
		
		ibCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
				ad.dismiss();
			}
		});
		ibPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickImage();
				ad.dismiss();
			}
		});
	}
	
	private void pickImage() {
		Intent i = new Intent(Intent.ACTION_PICK,   
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Request 1000; onActivityResult turns the picked image's Uri into a file path and
		// forwards it to the cropper.
		startActivityForResult(i, 1000);  
	}

	private void takePhoto() {
		imageUri = Uri.fromFile(PHOTO_FILE);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, 1002);
	}

	private void updateProfileInfo(final Dialog mainDialog, ProfileBean bean) {
		// Only the user id and sex go through AuthCodeUtil.authCode and are sent under the key
		// named by R.string.params_keys; nick and location travel as plain fields.
		String params = AuthCodeUtil.authCode(UserBean.getUser().getSimpleId(), String.valueOf(bean.sex), "");
		RequestParams param = new RequestParams();
		param.addBodyParameter(App.getInstance().getString(R.string.params_keys), params);
		param.addBodyParameter("nick", bean.nick);
		param.addBodyParameter("loc", bean.location);
		// The portrait is attached only when a crop has been made; if writing it to the app's
		// files directory throws, the request still goes out without "ico".
		if (portraitBitmap != null) {
			try {
				File file = PictureOpration.saveBitmap(new File(getFilesDir(), "portrait.jpg").getAbsolutePath(), portraitBitmap);
				param.addBodyParameter("ico", file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		EhHttpUtils.post(PropertiesUtils.UPDATE_PROFILE.value(), param, new HttpCallback() {
			// Created in onStart, and both result callbacks dismiss it, so they rely on onStart
			// having run first.
			private Dialog dialog;
			
			@Override
			public void onSuccess(String result) {
				// Only "1" counts as success; any other reply keeps the edit dialog open and
				// reports the failure.
				if (result.equals("1")) {
					ToastUtil.showLongToast(getApplicationContext(), getResources().getString(R.string.modifySuccess));
					// Shows the profile field, which is the object the Done handler already
					// edited, then closes both the edit dialog and the progress dialog.
					setProfile(profile);
					mainDialog.dismiss();
					dialog.dismiss();
				} else {
					ToastUtil.showLongToast(getApplicationContext(), getResources().getString(R.string.uploadFailure));
					dialog.dismiss();
				}
			}
			
			@Override
			public void onStart() {
				dialog = DialogFactory.createProgressDialog(ProfileActivity.this, getResources().getString(R.string.uploading));
			}
			
			@Override
			public void onFailure(HttpException exception, String message) {
				ToastUtil.showLongToast(getApplicationContext(), getResources().getString(R.string.uploadFailure));
				dialog.dismiss();
			}
		});
		
	}
	
	/**
	 * 获取个人资料详情。
	 */
	private void getProfileInfo() {
		// Sent as "1" unless StringUtil.isChinese() reports true.
		String isEn = "";
		if (!StringUtil.isChinese()) {
			isEn = "1";
		}
		EhHttpUtils.post(PropertiesUtils.GET_PROFILE.value(),
				new HttpCallback() {

					@Override
					public void onSuccess(String result) {
						if (result.equals("-2")) { // 没有查到该人的信息
							ToastUtil.showLongToast(getApplicationContext(), getResources().getString(R.string.haveNotThisUser));
						} else {
							try {
								// If parsing throws, the field is not assigned and stays null, so
								// the next focus change fetches again.
								ProfileActivity.this.profile = new Gson().fromJson(result, ProfileBean.class);
								setProfile(profile);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(HttpException exception, String message) {
						
					}
				}, UserBean.getUser().getSimpleId(), isEn);
	}
	
	private void setProfile(final ProfileBean profile) {
		if (profile != null) {
			if (profile.nick != null) {
				idDetail.setText(profile.nick); // 名字
				// The account line is refreshed only together with a non-null nickname.
				String account = String.format(getString(R.string.account), profile.account);
				tvUserID.setText(account);
			}
			// 性别
			if (profile.sex == 1) { // 1女，2男。
				iconGender.setImageResource(R.mipmap.icon_gender_female);
			} else {
				iconGender.setImageResource(R.mipmap.icon_gender_male);
			}
			
			if (profile.location != null) {
				tvDomicile.setText(profile.location);
			}
			
			if (profile.last_location != null) {
				tvLastPlace.setText(profile.last_location);
			}
			
			if (profile.last_time != null) {
				tvLoginTime.setText(profile.last_time);
			}
			
			if (profile.ico != null) { 
				// The full portrait URL is base URL plus the returned ico path, stored in
				// ChatActivity2.myIcon for the chat screen as well as shown here.
				ChatActivity2.myIcon = PropertiesUtils.PORTRAIT_BASE_URL.value() + profile.ico;
				CopterUtil.newInstance().initBitmapUtils().display(ivPortrait, ChatActivity2.myIcon);
			}
			// Saved on every display, so both a fetched profile and a confirmed edit are
			// persisted.
			ProfileBean.saveProfile(profile);
		}
	}
	 
	@Override
	public void onEventMainThread(MessageEvent event) {
		switch (event.getEventType()) {
		case GET_COPTER_DATA:
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) event.getArgs();
			if (map != null) {
				// The raw "distance" and "seconds" values pass through StringUtil's conversions,
				// "height" is used as received, and each replaces the "--" placeholder in its
				// template string.
				String distance = StringUtil.meterToKM(map.get("distance"));
				String seconds = StringUtil.secondToMinute(map.get("seconds"));
				String height = map.get("height");
				totalDistance.setText(getString(R.string.home_page_1_text).replace("--", distance));
				totalTime.setText(getString(R.string.home_page_2_text).replace("--", seconds));
				totalHeight.setText(getString(R.string.home_page_3_text).replace("--", height));
			}
			break;

		default:
			break;
		}
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
		// 可以根据多个stub码来判断是那个activity. 返回的数据  
		if (resultCode == RESULT_OK) {
			
			switch (requestCode) {  
			case 1000: // 选择图库返回
				if (data != null) {
					Uri selectedImage = data.getData();
					String picturePath = CopterUtil.newInstance().getUriPath(selectedImage);
					Intent intent = new Intent(ProfileActivity.this, CutActivity.class);
					intent.putExtra("image", picturePath);
					// Request 1001 is the crop step shared by both sources.
					startActivityForResult(intent, 1001);
				}
				break;
			case 1001:
				if (data != null) {
					// The bitmap is kept even when the edit dialog's image view is gone, so the
					// next save still uploads it.
					portraitBitmap = PictureOpration.dealCutPic(this, data);
					if (portraitBitmap != null && ivEditPortrait != null) {
						ivEditPortrait.setImageBitmap(portraitBitmap);
					}
				}
				break;
			case 1002: // 照相返回
				// imageUri is set only by takePhoto, so this checks that a capture was started in
				// this process.
				if (imageUri != null) {
					Intent intent = new Intent(ProfileActivity.this, CutActivity.class);
					intent.putExtra("image", PHOTO_FILE.getAbsolutePath());
					startActivityForResult(intent, 1001);
				}
				break;
			default:
				break;
			}
		}
	}
	
	
}
