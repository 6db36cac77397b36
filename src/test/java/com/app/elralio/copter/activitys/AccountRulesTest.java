package com.app.elralio.copter.activitys;

import static org.junit.Assert.assertFalse;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;
import com.app.elralio.copter.utils.CopterUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the account screens refuse, each with the app's message. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends AccountSteps {
    @Test
    public void registerRefusesAnEmptyFieldAndAWrongCode() {
        Host.click(loginScreen(), R.id.btn_register);
        RegisterActivity reg = Host.follow(RegisterActivity.class, 5000);
        // The code is asked for while the name field is still empty.
        Host.click(reg, R.id.btn_authcode);
        waitToast(R.string.register_page_pls_enter_username);
        String name = name("wrong");
        Host.type(reg, R.id.et_username, name);
        Host.click(reg, R.id.btn_authcode);
        waitToast(R.string.user_validate_status_1);
        Host.type(reg, R.id.et_password, "secret1");
        Host.click(reg, R.id.btn_register);
        waitToast(R.string.register_page_pls_enter_confirm_pw);
        Host.type(reg, R.id.et_confirm_password, "secret1");
        Host.type(reg, R.id.et_authcode, Host.web.lastCode(name).equals("000000") ? "000001" : "000000");
        Host.click(reg, R.id.btn_register);
        waitToast(R.string.user_register_status_minus_3);
        assertFalse(reg.isFinishing());
    }

    @Test
    public void loginRefusesAWrongPasswordAndAnUnknownUser() {
        LoginActivity login = loginScreen();
        // registered leaves this user with the password secret1, so secret9 is wrong for a name
        // that exists.
        String name = registered(login, "refused");
        Host.type(login, R.id.et_username, name);
        Host.type(login, R.id.et_password, "secret9");
        Host.click(login, R.id.btn_login);
        waitToast(R.string.login_userlogin_error_wrongpw);
        // Only the name changes here, and the password field still holds secret9.
        Host.type(login, R.id.et_username, name("nobody"));
        Host.click(login, R.id.btn_login);
        waitToast(R.string.login_userlogin_error_nouser);
        assertFalse(login.isFinishing());
        // Neither refused attempt may leave the app's net client logged in.
        assertFalse(CopterUtil.newInstance().getElralioNet().isLogin());
    }

    @Test
    public void findPasswordRefusesAnUnknownUserAndAWrongCode() {
        LoginActivity login = loginScreen();
        String name = registered(login, "forgot");
        FindPasswordActivity find = findPassword(login);
        Host.type(find, R.id.et_username, name("nobody"));
        Host.click(find, R.id.btn_authcode);
        waitToast(R.string.user_validate_status_minus_2);
        Host.type(find, R.id.et_username, name);
        Host.click(find, R.id.btn_authcode);
        waitToast(R.string.user_validate_status_1);
        Host.type(find, R.id.et_password, "secret2");
        Host.type(find, R.id.et_confirm_password, "secret2");
        // The same choice as at registration, so the code never matches the one just sent.
        Host.type(find, R.id.et_authcode, Host.web.lastCode(name).equals("000000") ? "000001" : "000000");
        Host.click(find, R.id.btn_find_pw);
        waitToast(R.string.find_pw_page_status_minus_3);
        assertFalse(find.isFinishing());
        // The old password still opens the account.
        login(login, name, "secret1");
    }
}
