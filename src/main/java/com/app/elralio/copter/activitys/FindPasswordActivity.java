/*
 * Lets a user reset a password by entering a username, a new password twice and a verification
 * code, then posting them to a URL from the string resources. A username passed in the intent
 * hides the username row, and the row's visibility then decides whether the username is re-read
 * from the EditText or kept. sendValidateCode asks a second URL to send a code, and check fills
 * the shared username, password and authcode fields before findPw posts them. Server replies are
 * short string codes mapped to toasts, and any reply on the reset path that matches none of them
 * opens a success dialog that closes the screen.
 */
package com.app.elralio.copter.activitys;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.animation.AnimationUtil;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.bean.DialogMessage;
import com.app.elralio.copter.dialog.PromptDialog;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.app.elralio.copter.utils.http.EhHttpUtils;
import com.app.elralio.copter.utils.http.HttpCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class FindPasswordActivity extends BaseActivity {
	// Intent 中传入用户名所用的 KEY
	public static final String USER_NAME_KEY = "user_name_key";
	@ViewInject(R.id.scrollView)
	ScrollView scrollView;
	@ViewInject(R.id.btn_back)
	Button btn_back;
	@ViewInject(R.id.et_username)
	EditText et_username;
	@ViewInject(R.id.et_password)
	EditText et_password;
	@ViewInject(R.id.et_confirm_password)
	EditText et_confirm_password;
	@ViewInject(R.id.et_authcode)
	EditText et_authcode;

	@ViewInject(R.id.btn_find_pw)
	Button btn_find_pw;
	@ViewInject(R.id.ll__username)
	LinearLayout ll__username;
	@ViewInject(R.id.bg_earth)
	ImageView bg_earth;
	@ViewInject(R.id.btn_authcode)
	Button btn_authcode;
	/**
	 * These hold the trimmed input that check copies in just before a reset post; username may
	 * instead be set once from the intent in onCreate.
	 */
	String username;
	String password;
	String confirmPassword;
	String authcode;
	/**
	 * Created in initProgressDialog during onCreate, shown in the reset request's onStart, and
	 * handed to CopterUtil's dimiss when the request ends.
	 */
	ProgressDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pw);
		ViewUtils.inject(this);
		// Both init calls use views bound by ViewUtils.inject, so they must run after it; the
		// progress dialog must also exist before findPw can show it.
		initView();
		initProgressDialog();
		String IntentName = getIntent().getStringExtra(USER_NAME_KEY);
		// A non-blank extra hides the username row, and later code keeps this value because it
		// only reads et_username while the row is shown.
		if (!StringUtil.isBlank(IntentName)) {
			// 不是空的
			ll__username.setVisibility(View.GONE);
			username = IntentName;
		}
	}

	private void initView() {
		// 拦截触摸，禁止手动滚动
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so the ScrollView is never scrolled by the
				// user.
				return true;
			}
		});
		bg_earth.startAnimation(AnimationUtil.rotation(getResources().getInteger(R.integer.earth_rotation_time), Integer.MAX_VALUE));
	}

	/**
	 * xUtils binds this handler to the three listed button ids; any other id falls through to
	 * default.
	 */
	@OnClick({ R.id.btn_back, R.id.btn_authcode, R.id.btn_find_pw })
	public void ClickEvent(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_authcode:
			sendValidateCode();
			break;
		case R.id.btn_find_pw:
			findPw();
			break;
		default:
			break;
		}
	}

	private void findPw() {
		// Nothing is sent unless check passes; check also refreshes the fields posted below.
		if (check()) {
			// 你的Post处理方法、
			String url = getString(R.string.find_pw_url_post);
			// onStart shows the progress dialog; on success the reply is handled before the dialog
			// is dismissed, and on failure the message goes to dimiss.
			EhHttpUtils.post(url, new HttpCallback() {

				@Override
				public void onSuccess(String result) {
					checkResult(result);
					CopterUtil.newInstance().dimiss(null, dialog, getApplicationContext());
				}

				@Override
				public void onFailure(HttpException exception, String message) {
					CopterUtil.newInstance().dimiss(message, dialog, getApplicationContext());
				}

				@Override
				public void onStart() {
					dialog.show();
				}
			}, username, password, authcode);
		}
	}

	/**
	 * Only the exact strings "0" and "-1" through "-6" get an error toast, and everything else
	 * counts as success; for example a reply of "1" reaches changePasswordSuccess.
	 */
	private void checkResult(String result) {
		if (StringUtil.equals("0", result)) {
			// 用户不存在
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.find_pw_page_status_0));
		} else if (StringUtil.equals("-1", result)) {
			// 需要验证的用户名不在手机通讯录中
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.find_pw_page_status_minus_1));
		} else if (StringUtil.equals("-2", result)) {
			//当前登陆用户不在手机通讯录中
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.find_pw_page_status_minus_2));
		} else if (StringUtil.equals("-3", result)) {
			//验证码不正确
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.find_pw_page_status_minus_3));
		} else if (StringUtil.equals("-4", result)) {
			//验证码超时
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.find_pw_page_status_minus_4));
		} else if (StringUtil.equals("-5", result)) {
			//此手机已验证账号的数目大于2
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.find_pw_page_status_minus_5));
		}else if (StringUtil.equals("-6", result)) {
			//验证码不存在
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.status_minus_6));
		} else {
			changePasswordSuccess();
		}
	}

	/**
	 * Asks the server to send a verification code for the current username, which is read
	 * untrimmed from the field while the username row is not GONE; the request is skipped with a
	 * toast when the username is blank or there is no network.
	 */
	private void sendValidateCode() {
		String url = getString(R.string.user_validate_url_post);
		if (ll__username.getVisibility() != View.GONE) {
			username = et_username.getText().toString();
		}
		if (StringUtil.isBlank(username)) {
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.register_page_pls_enter_username));
		} else if(!checkNetwork()){
			//网络不可用
			ToastUtil.showLongToast(App.getInstance(), R.string.net_is_not_available_text);
		}else {
			// 发送验证信息
			EhHttpUtils.post(url, new HttpCallback() {
				@Override
				public void onSuccess(String result) {
					checkValidateResult(result);
				}
				// With an empty failure handler, a failed request gives the user no message.
				@Override
				public void onFailure(HttpException exception, String message) {

				}
			}, username, "2", "1");
		}
	}

	/**
	 * "1" means the code was sent; "0", "-1" and "-2" each have their own text, and any other code
	 * is formatted into the user_validate_status_minus_3 string, so a reply of "-3" shows that
	 * text with -3 filled in.
	 */
	private void checkValidateResult(String code) {
		if (StringUtil.equals("1", code)) {
			// 验证码已下发
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.user_validate_status_1));
		} else if (StringUtil.equals("0", code)) {
			//用户不存在
			ToastUtil.showLongToast(getApplicationContext(),getString(R.string.userDonnotExits));
		}else if(StringUtil.equals("-1", code)){
			//用户不是通讯录中的手机
			ToastUtil.showLongToast(getApplicationContext(),getString(R.string.user_validate_status_minus_1));
		}else if(StringUtil.equals("-2", code)){
			//当前登陆用户不是通讯录中的手机
			ToastUtil.showLongToast(getApplicationContext(),getString(R.string.user_validate_status_minus_2));
		}
		else {
			//授权失败和其他错误
			ToastUtil.showLongToast(getApplicationContext(),String.format(getString(R.string.user_validate_status_minus_3),code));
		}
	}

	/**
	 * The right button of the prompt finishes this activity and returns to the previous screen;
	 * any exception while building or showing the dialog is only logged.
	 */
	private void changePasswordSuccess() {
		try {
			DialogMessage dialogMessage = new DialogMessage();
			dialogMessage.setTitle(getString(R.string.find_pw_page_change_pw_success_title));
			dialogMessage.setMessage(getString(R.string.find_pw_page_change_pw_success_msg));
			dialogMessage.setBtnRightTile(getString(R.string.go_to_login_page_text));
			dialogMessage.setBtnRightListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			PromptDialog pd = new PromptDialog(this, dialogMessage);
			pd.show();
		} catch (Exception e) {
			LogUtils.d(e.getMessage());
		}
	}

	/**
	 * 检查输入是否合法
	 * 
	 * @return boolean 返回类型
	 */
	private boolean check() {
		// The trimmed username field overwrites username only while the row is visible; otherwise
		// the value from the intent is kept.
		if (ll__username.getVisibility() == View.VISIBLE) {
			username = et_username.getText().toString().trim();
		}

		password = et_password.getText().toString().trim();
		confirmPassword = et_confirm_password.getText().toString().trim();
		authcode = et_authcode.getText().toString().trim();

		// The checks run in order and stop at the first failure with a toast: "abc" and "abd" pass
		// the blank checks but fail the match. The network is checked only after all input is
		// valid.
		if (StringUtil.isBlank(username)) {
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.register_page_pls_enter_username));
			return false;
		} else if (StringUtil.isBlank(password)) {
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.register_page_pls_enter_pw));
			return false;
		} else if (StringUtil.isBlank(confirmPassword)) {
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.register_page_pls_enter_confirm_pw));
			return false;
		} else if (!StringUtil.equals(password, confirmPassword)) {
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.register_page_pw_not_confirm));
			return false;
		} else if (StringUtil.isBlank(authcode)) {
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.register_page_pls_enter_authcode));
			return false;
		}else if(!checkNetwork()){
			//网络不可用
			ToastUtil.showLongToast(App.getInstance(), R.string.net_is_not_available_text);
			return false;
		}else {
			return true;
		}
	}

	private void initProgressDialog() {
		dialog = new ProgressDialog(this);
		// Touching outside cannot dismiss the dialog while the request runs.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(getString(R.string.modifying));
	}
}
