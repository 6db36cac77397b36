/*
 * Profile fields are stored and loaded as a single JSON string under PROFILE_KEY in preferences.
 * saveProfile ignores null and otherwise overwrites any earlier profile; getProfile returns null
 * when nothing is stored or when the stored text fails to parse, since the parse error is
 * swallowed.
 */
package com.app.elralio.copter.bean;

import com.app.elralio.copter.utils.GsonUtil;
import com.app.elralio.copter.utils.PreferenceUtil;
import com.app.elralio.copter.utils.StringUtil;
import com.google.gson.JsonSyntaxException;

public class ProfileBean {

    public static final String PROFILE_KEY = "Profile_key";

    /**
     * last_location : NULL
     * last_time : NULL
     * ico : NULL
     * nick : NULL
     * sex : -1
     * location : NULL
     */

    public String location;
    /**
     * An int, so a stored profile without this field loads with 0 from the no-argument constructor
     * Gson uses.
     */
    public int sex;
    public String account;
    public String nick;
    public String id;
    public String ico;
    public String last_time;
    public String last_location;

    /**
     * Leaves id, ico, last_time and last_location null.
     */
    public ProfileBean(String location, int sex, String nick, String account) {
        this.location = location;
        this.sex = sex;
        this.nick = nick;
        this.account = account;
    }

    public ProfileBean() {
    }

    public static ProfileBean getProfile() {
        ProfileBean profileBean=null;
        String json = PreferenceUtil.getString(PROFILE_KEY);
        if (!StringUtil.isBlank(json)){
            try{
                profileBean = GsonUtil.getGson().fromJson(json, ProfileBean.class);
            }catch (JsonSyntaxException e){

            }
        }
        return profileBean;
    }

    public static void saveProfile(ProfileBean bean){
        if (bean!=null){
            String json = GsonUtil.getGson().toJson(bean);
            PreferenceUtil.putString(PROFILE_KEY,json);
        }
    }
}
