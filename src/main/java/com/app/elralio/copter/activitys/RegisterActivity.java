/*
 * Registers a new account from a username, password, confirmation and verification code. The user
 * first asks the server to send a verification code for the username, and the reply is re-decoded
 * and mapped to a toast. Register runs the local checks in check(), which also fill the fields the
 * request sends, then posts them with a progress dialog shown from onStart. A numeric reply
 * selects an error toast; any other reply is parsed as the new user and a prompt offers to return
 * to the login screen.
 */
package com.app.elralio.copter.activitys;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.animation.AnimationUtil;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.bean.DialogMessage;
import com.app.elralio.copter.bean.UserBean;
import com.app.elralio.copter.dialog.PromptDialog;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.GsonUtil;
import com.app.elralio.copter.utils.PropertiesUtils;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.app.elralio.copter.utils.http.EhHttpUtils;
import com.app.elralio.copter.utils.http.HttpCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.UnsupportedEncodingException;

public class RegisterActivity extends BaseActivity {
	
	@ViewInject(R.id.btn_authcode) Button btn_authcode;
	
	@ViewInject(R.id.et_confirm_password)	EditText et_confirm_password;
	
	@ViewInject(R.id.btn_register)	Button btn_register;
	
	@ViewInject(R.id.btn_back)	Button btn_back;
	
	@ViewInject(R.id.et_authcode)	EditText et_authcode;
	
	@ViewInject(R.id.et_username)	EditText et_username;
	
	@ViewInject(R.id.et_password)	EditText et_password;
	
	@ViewInject(R.id.bg_earth) ImageView bg_earth;
	
	@ViewInject(R.id.scrollView) ScrollView scrollView;
	
	/**
	 * These four fields are filled by check() and read by register(); sendValidateCode also sets
	 * username, untrimmed.
	 */
	String username;
	
	String password;
	
	String confirmPassword;
	
	String authcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		ViewUtils.inject(this); 
		initView();
		
		initProgressDialog();
	}

	private void initView() {
		// Returning true consumes every touch, so the user cannot drag the scroll view.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// set earth rotated.
		bg_earth.startAnimation(AnimationUtil.rotation(getResources().getInteger(R.integer.earth_rotation_time), 
				Integer.MAX_VALUE));
		
	}

	@OnClick(value = { R.id.btn_back, R.id.btn_authcode, R.id.btn_register })
	public void ClickEvent(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_authcode:
			sendValidateCode();
			break;
		case R.id.btn_register:
			register();
			break;

		default:
			break;
		}
	}

	
	
	private void register() {
		if(check()){
			// The request is sent only when check() passed, which also guarantees the network was
			// available.
			EhHttpUtils.post(PropertiesUtils.USER_REGISTER_URL.value(), new HttpCallback() {

				@Override
				public void onSuccess(String result) {
					checkRegisterResult(result);
					
					// The dialog is dismissed with no message after any server reply, since
					// checkRegisterResult has already shown its own toast.
					CopterUtil.newInstance().dimiss(null, dialog, getApplicationContext());
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					CopterUtil.newInstance().dimiss(getString(R.string.register_failed_pls_check_net_text), dialog, getApplicationContext());
				}

				@Override
				public void onStart() {
					dialog.show();
				}

			},username, password, authcode);
		}
	}

	private UserBean checkRegisterResult(String result) {
		UserBean userBean = null;
		// "-1" and "-6" share one message; any reply outside "0" and "-1" to "-6" is taken as the
		// JSON of the new user.
		if (StringUtil.equals("0", result)) {
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.user_register_status_0));
		} else if (StringUtil.equals("-1", result) || StringUtil.equals("-6", result)) {
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.user_register_status_minus_1));
		} else if (StringUtil.equals("-2", result)) {
			// 账号重复提示
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.reg_failed_user_repeat));
		} else if (StringUtil.equals("-3", result)) {
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.user_register_status_minus_3));
		} else if (StringUtil.equals("-4", result)) {
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.user_register_status_minus_4));
		} else if (StringUtil.equals("-5", result)) {
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.user_register_status_minus_5));
		} else {
			//res：返回简单的用户信息 
			registerSuccess(userBean, result);
		}
		return userBean;
	}
	
	/**
	 * @description 发送验证码
	 */
	private void sendValidateCode(){
		username = et_username.getText().toString();
		if (StringUtil.isBlank(username)) {
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.register_page_pls_enter_username));
		} else if (!checkNetwork()) {
			ToastUtil.showLongToast(App.getInstance(), R.string.net_is_not_available_text);
		} else {
			// The endpoint comes from a string resource, not from PropertiesUtils like the other
			// requests.
			String url = getString(R.string.user_validate_url_post);
			EhHttpUtils.post(url, new HttpCallback() {

				@Override
				public void onSuccess(String result) {
					LogUtils.d(result);
					checkValidateResult(result);
				}

				// A network failure here shows nothing to the user.
				@Override
				public void onFailure(HttpException error, String msg) {
				}
			}, username, "1", "1");
		}
	}
	
	/**
	 * @description 验证码验证
	 */
	private void checkValidateResult(String b) {
		try {
			// The reply is re-encoded as GBK and read back as UTF-8, then every "?" is removed;
			// plain ASCII replies such as "1" or "-2" pass through unchanged. Anything not
			// matching "1", "0", "-1" or "-2" falls to the last message.
			b = new String(b.getBytes("GBK"), "UTF-8");
			if (b.indexOf("?") != -1) {
				b = b.replace("?", "");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (StringUtil.equals("1", b)) {
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.user_validate_status_1));
		} else if (StringUtil.equals("0", b)) {
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.user_validate_status_0));
		} else if (StringUtil.equals("-1", b)) {
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.user_validate_status_minus_1));
		} else if (StringUtil.equals("-2", b)) {
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.user_validate_status_minus_2));
		} else {
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.user_validate_status_minus_3));
		}
	}

	
	private void registerSuccess(UserBean userBean, String result) {
		 try {
			// If parsing throws, the exception is only logged and no success dialog appears.
			userBean = GsonUtil.getGson().fromJson(result, UserBean.class);
			
			DialogMessage dialogMessage = new DialogMessage();
			dialogMessage.setTitle(getString(R.string.reg_success));
			dialogMessage.setMessage(getString(R.string.register_page_reg_success_text));
			dialogMessage.setBtnRightTile(getString(R.string.go_to_login_page_text));
			dialogMessage.setBtnRightListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing this activity returns to the screen that opened it.
					finish();
				}
			});
			
			PromptDialog promptDialog = new PromptDialog(this, dialogMessage);
			promptDialog.show();
			
		} catch (Exception e) {
			LogUtils.d(e.getMessage());
		}
		
	}

	/**
	 * Checks stop at the first failure and show its toast. Values are trimmed first, so the length
	 * rule applies to the trimmed password: "abc12" (5 characters) fails, while 6 to 18 characters
	 * pass. The network is tested last.
	 */
	private boolean check(){
		boolean status=false;
		username = et_username.getText().toString().trim();
		password = et_password.getText().toString().trim();
		confirmPassword = et_confirm_password.getText().toString().trim();
		authcode = et_authcode.getText().toString().trim();
		if(StringUtil.isBlank(username)){
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.register_page_pls_enter_username));
		}else if(StringUtil.isBlank(password)){
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.register_page_pls_enter_pw));
		}else if(StringUtil.isBlank(confirmPassword)){
			ToastUtil.showLongToast(getApplicationContext(),getString(R.string.register_page_pls_enter_confirm_pw));
		}else if(!StringUtil.equals(password, confirmPassword)){
			ToastUtil.showLongToast(getApplicationContext(),getString(R.string.register_page_pw_not_confirm));
		}else if(password.length()  < 6 || password.length() > 18) {
			ToastUtil.showLongToast(getApplicationContext(),getString(R.string.passwordFormatError));
		}else if(StringUtil.isBlank(authcode)){
			ToastUtil.showLongToast(getApplicationContext(),getString(R.string.register_page_pls_enter_authcode));
		}else if(!checkNetwork()){
			ToastUtil.showLongToast(App.getInstance(), R.string.net_is_not_available_text);
		} else {
			status=true;
		}
		return status;
	}
	
	/**
	 * Built in onCreate so it exists before any request's onStart shows it.
	 */
	ProgressDialog dialog = null;
	/**
	 * @description 初始化 dialog
	 */
	private void initProgressDialog(){
		dialog = new ProgressDialog(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(getString(R.string.reg_ing));
	}
	
}
