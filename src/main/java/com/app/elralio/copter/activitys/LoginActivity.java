/*
 * Runs the login screen. onCreate reads how the screen was entered, injects the views, builds the
 * progress dialog and then either closes at once (already logged in) or pre-fills the saved user
 * name. A login tap goes through check(), then CopterUtil: either a token login for the saved
 * account or a password request whose answer comes back as a GET_USER_LOGIN_PW_* event. That
 * answer leads to a second CopterUtil.login call, whose USER_LOGIN_* event closes out the dialog
 * and the screen. str_enter decides whether Back exits the app and whether success opens
 * HomePage2Activity.
 */
package com.app.elralio.copter.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.animation.AnimationUtil;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.bean.UserBean;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.PreferenceUtil;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class LoginActivity extends BaseActivity {

    /**
     * Intent extra key. Its value is compared with MainActivity's simple name to choose the Back
     * behaviour and whether HomePage2Activity opens after login.
     */
    public static final String ENTER_ACTIVITY = "enter_activity";

    /**
     * Set by check() from the trimmed fields and read by getLoginPW() right after, so both are
     * current only after a passing check().
     */
    String pw;
    String userName;
    /**
     * Created in initProgressDialog(), shown by isLogin() and getLoginPW(), and handed to
     * CopterUtil.dimiss by the event handler.
     */
    ProgressDialog dialog = null;

    String str_enter;

    @ViewInject(R.id.et_username)
    EditText et_username;
    @ViewInject(R.id.et_password)
    EditText et_password;

    @ViewInject(R.id.scrollView)
    ScrollView scrollView;

    @ViewInject(R.id.btn_back)
    Button btn_back;

    @ViewInject(R.id.btn_register)
    Button btn_register;

    @ViewInject(R.id.btn_login)
    Button btn_login;
    @ViewInject(R.id.btn_forget_pw)
    LinearLayout btn_forget_pw;

    @ViewInject(R.id.bg_earth)
    ImageView bg_earth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Null when the extra is absent, in which case neither MainActivity comparison matches.
        str_enter = getIntent().getStringExtra(ENTER_ACTIVITY);
        // Must run before initView() and isLogin(), which use the injected views.
        ViewUtils.inject(this);
        initView();
        initProgressDialog();
        // Runs after initProgressDialog() because it may show the dialog.
        isLogin();


    }

    private void initView() {
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch before the ScrollView handles it, so the
                // user cannot drag-scroll it.
                return true;
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Restarts the rotation each time focus returns, using the duration from the resource,
            // and the clear below stops it while another window has focus.
            bg_earth.startAnimation(AnimationUtil.rotation(getResources().getInteger(R.integer.earth_rotation_time), -1));
        } else {
            bg_earth.clearAnimation();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    private void initProgressDialog() {
        dialog = new ProgressDialog(this);
        // Stays up until the login result arrives, and a tap outside cannot close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(getString(R.string.login_ing));
    }

    @OnClick({R.id.btn_back, R.id.btn_register, R.id.btn_login, R.id.btn_forget_pw})
    public void ClickEvent(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_register:
                Intent registerActivity = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivity(registerActivity);
                break;
            case R.id.btn_login:
                // Validates the input first and shows the dialog only if the input passes.
                getLoginPW();
                break;
            case R.id.btn_forget_pw:
                startActivity(new Intent(this, FindPasswordActivity.class));
                break;
        }
    }

    /**
     * 判断是否退出程序
     */
    long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;

        //如果是从MainActivity进入的登录页面，则按返回会关闭程序，否则只是返回上一个页面
        if (StringUtil.equals(str_enter, MainActivity.class.getSimpleName()) && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Two presses within 3000 ms exit. For example, a press at t=10000 with exitTime 0
            // gives a gap above 3000, so the toast shows and exitTime becomes 10000; a press at
            // 11500 gives a gap of 1500 and exits.
            if ((System.currentTimeMillis() - exitTime) > 3000) {
                Toast.makeText(this, getString(R.string.again_to_exit),
                        Toast.LENGTH_LONG).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                // Ends the whole process after closing this screen.
                System.exit(0);
            }
            // The key counts as handled, so the default Back handling does not also close the
            // screen.
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }


    /**
     * Returns true only when the user name, the password and the network all pass, checked in that
     * order. Each failure shows its own toast, and only the first one is shown.
     */
    private boolean check() {
        boolean flag = false;
        userName = et_username.getText().toString().trim();
        pw = et_password.getText().toString().trim();
        // Because of trim(), a name of only spaces counts as empty.
        if ("".equals(userName)) {
            ToastUtil.showLongToast(getApplicationContext(),
                    getString(R.string.login_username_empty));
        } else if ("".equals(pw)) {
            ToastUtil.showLongToast(getApplicationContext(),
                    getString(R.string.login_pw_empty));
        } else if (!checkNetwork()) {
            ToastUtil.showLongToast(App.getInstance(), R.string.net_is_not_available_text);
        } else {
            flag = true;
        }
        return flag;
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case GET_USER_LOGIN_PW_ERROR:
                // A null message is passed, so no login text is given for this error.
                CopterUtil.newInstance().dimiss(null, dialog, this);
                break;
            case GET_USER_LOGIN_PW_SUCCESS: {
                UserBean user = (UserBean) event.getArgs();
                if (user != null) {
                    // This is the second step: login with the returned user, whose outcome comes
                    // back as one of the USER_LOGIN_* events below.
                    CopterUtil.newInstance().login(user);
                } else {
                    CopterUtil.newInstance().dimiss(getString(R.string.login_userlogin_failed), dialog, this);
                }


            }
            break;
            case USER_LOGIN_ERROR_NOUSER:
                CopterUtil.newInstance().dimiss(getString(R.string.login_userlogin_error_nouser), dialog, this);
                break;
            case USER_LOGIN_SUCCESS:
                CopterUtil.newInstance().dimiss(getString(R.string.login_userlogin_success), dialog, this);
                //进入HomePage2Activity
                if (StringUtil.endsWith(str_enter, MainActivity.class.getSimpleName())) {
                    Intent homepage = new Intent(getApplicationContext(), HomePage2Activity.class);
                    startActivity(homepage);
                }

                finish();
                break;
            case USER_LOGIN_ERROR_PW:
                CopterUtil.newInstance().dimiss(getString(R.string.login_userlogin_error_wrongpw), dialog, this);
                break;
            case USER_LOGIN_ERROR_OTHER:
                CopterUtil.newInstance().dimiss(getString(R.string.login_userlogin_error_other), dialog, this);
                break;
        }
        // The base class gets the event after this screen has handled it.
        super.onEventMainThread(event);
    }

    /**
     * 已登录则关闭登录页，否则回填上次登录的用户名
     */
    private void isLogin() {
        // When already logged in, the screen never stays open: it finishes, opening
        // HomePage2Activity first only if entered from MainActivity.
        if (CopterUtil.newInstance().getElralioNet().isLogin()) {
            if (StringUtil.equals(str_enter, MainActivity.class.getSimpleName())) {
                Intent intent = new Intent(getApplicationContext(), HomePage2Activity.class);
                startActivity(intent);
            }

            finish();
        } else {
            UserBean user = UserBean.getUser();
            if (user != null) {
                LogUtils.d("user=" + user.toString());
                // The saved id holds two space-separated parts. For "42 bob", the split gives
                // ["42","bob"] and "bob" fills the name field; an id with more spaces gives more
                // than 2 parts and nothing is filled.
                if (user.getId().indexOf(" ") != -1) {
                    String[] arr = user.getId().split(" ");
                    if (arr.length == 2) {
                        et_username.setText(arr[1]);
                        // With auto-login on, the saved user's login is under way (App.autoLogin,
                        // or the chat client's own retries), and its result closes the dialog.
                        if (PreferenceUtil.getBoolean("AUTO_LOGIN_KEY", false)) {
                            dialog.show();
                        }
                    }
                }
            }
        }
    }


    /**
     * 获取登录密码，登陆
     */
    private void getLoginPW() {
        if (check()) {
            UserBean dbUser = UserBean.getUser();
            boolean flag = PreferenceUtil.getBoolean("AUTO_LOGIN_KEY", false);
            // The saved account logs in with its stored token only when it is the one typed.
            if (dbUser != null && flag && dbUser.getId().endsWith(" " + userName)) {
                LogUtils.d("user=" + dbUser.toString());
                dialog.show();
                if (dbUser.getId().indexOf(" ") != -1) {
                    String arr[] = dbUser.getId().split(" ");
                    if (arr.length == 2) {
                        // Example: saved id "42 bob" with "bob" typed gives a temporary user with
                        // id "42" and the stored password, which is passed straight to login
                        // without a password request.
                        UserBean tempUser = new UserBean();
                        tempUser.setId(arr[0]);
                        tempUser.setPassword(dbUser.getPassword());
                        CopterUtil.newInstance().login(tempUser);
                    }
                }
            } else {
                dialog.show();
                // Password path: the answer arrives as GET_USER_LOGIN_PW_SUCCESS or
                // GET_USER_LOGIN_PW_ERROR in onEventMainThread.
                CopterUtil.newInstance().getLoginPW(userName, pw);
            }


        }
    }


}
