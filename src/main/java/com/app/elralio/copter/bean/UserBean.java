/*
 * Keeps the logged-in user's id and password and persists the whole object as JSON in preferences
 * under USER_BEAN_KEY. save serializes it with the shared Gson and skips a null bean or blank
 * output. getUser reads it back and returns null when nothing is stored or the JSON fails to
 * parse. The id may hold two parts separated by a space, which getSimpleId and getSimpleName split
 * apart.
 */
package com.app.elralio.copter.bean;

import com.app.elralio.copter.utils.GsonUtil;
import com.app.elralio.copter.utils.PreferenceUtil;
import com.app.elralio.copter.utils.StringUtil;
import com.google.gson.JsonSyntaxException;

public class UserBean {
    public static final int USER_REGISTER_ERROR = 0;
    public static final int USER_REGISTER_SUCCESS = 1;
    public static final int USER_REGISTER_FREQUENTLY = 2;
    public static final int USER_REGISTER_EMAIL_SEND_FAILED = 3;
    public static final int USER_REGISTER_ALREADY = 4;
    public static final String USER_BEAN_KEY = "USER_BEAN_KEY";
    public static final String USER_LOGIN_NAME_KEY = "USER_LOGIN_NAME_KEY";
    public static final String USER_LOGIN_PW_KEY = "USER_LOGIN_PW_KEY";
    public static final String AUTO_LOGIN_KEY = "AUTO_LOGIN_KEY";

    private String id;
    private String password;

    public String getId() {
        return id;
    }

    /**
     * Returns the text before the first space, e.g. "abc def" gives "abc". An id with no space
     * gives null.
     */
    public String getSimpleId() {
        if (id == null || !id.contains(" ")) {
            return null;
        }
        String[] split = id.split(" ");
        return split[0];
    }

    public String getSimpleName() {
        if (id == null || !id.contains(" ")) {
            return null;
        }
        String[] split = id.split(" ");
        // An id with a space at the very end, such as "abc ", splits to a single element, so null
        // is returned.
        return split.length > 1 ? split[1] : null;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public static void save(UserBean bean) {
        if (bean != null) {
            String json = GsonUtil.getGson().toJson(bean);
            if (!StringUtil.isBlank(json)) {
                PreferenceUtil.putString(USER_BEAN_KEY, json);
            }
        }
    }

    public static UserBean getUser() {
        UserBean userBean = null;
        String json = PreferenceUtil.getString(USER_BEAN_KEY);
        if (!StringUtil.isBlank(json)) {
            try {
                userBean = GsonUtil.getGson().fromJson(json, UserBean.class);
            } catch (JsonSyntaxException e) {
            }
        }
        return userBean;
    }

    /**
     * Only turns auto-login off; the JSON stored under USER_BEAN_KEY is not touched, so getUser
     * still returns the saved user.
     */
    public static void clearUserInfo() {
        PreferenceUtil.putBoolean(AUTO_LOGIN_KEY, false);
    }

    @Override
    public String toString() {
        return "UserBean{" +
                "id='" + id + '\'' +
                ", password='" + password + '\'' +
                '}';
    }
}
