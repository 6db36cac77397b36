package com.app.elralio.copter.bean;

import com.elralio.net.UserClass;

/**
 * The count of unread messages from one friend, as the text of its badge.
 */
public class BadgeBean {
    private UserClass.UserProperty user;
    /**
     * Kept as text for the badge. user has no getter and is only set here.
     */
    private String count;

    public BadgeBean(UserClass.UserProperty user, String count) {
        this.user = user;
        this.count = count;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }
}
