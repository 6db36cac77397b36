package com.app.elralio.copter.bean;

/**
 * A user found by the friend search (parsed with Gson). The search list shows two per row: the
 * second one rides in friendBean.
 */
public class FriendBean {
    /**
     * A String here, unlike the int id of UserIcoBean.
     */
    private String id;
    private String nick;
    private String ico;
    private String location;
    /**
     * Null unless setFriendBean is called or the parsed JSON carries a friendBean object.
     */
    private FriendBean friendBean;

    public String getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public String getIco() {
        return ico;
    }

    public String getLocation() {
        return location;
    }

    public FriendBean getFriendBean() {
        return friendBean;
    }

    public void setFriendBean(FriendBean friendBean) {
        this.friendBean = friendBean;
    }
}
