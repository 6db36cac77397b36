package com.app.elralio.copter.bean;

import com.elralio.net.UserClass;

import java.util.Date;

/**
 * One chat message, a row of the chat history table (xUtils DbUtils; id is the auto-increment
 * key).
 */
public class ChatDetailBean {
    private int id;
    /**
     * The logged-in user's chat id.
     */
    private String myId;
    /**
     * The friend's chat id.
     */
    private String userId;
    /**
     * The text, or the path/name of the picture or file.
     */
    private String content;
    private Date date;
    /**
     * 1 text received, 2 file received, 4 text sent, 5 picture sent.
     */
    private int type;
    /**
     * 2 text, 3 picture or file.
     */
    private int detailType;

    /**
     * Kept for building instances by reflection when rows are read back.
     */
    public ChatDetailBean() {
    }

    public ChatDetailBean(String myId, String userId, String content, Date date, int type, int detailType) {
        this.myId = myId;
        this.userId = userId;
        this.content = content;
        this.date = date;
        this.type = type;
        this.detailType = detailType;
    }

    public String getMyId() {
        return myId;
    }

    public void setMyId(String myId) {
        this.myId = myId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * ChatAdapter reads 4 and 5 as sent and 2 and 5 as pictures. Any other value is drawn as
     * received text.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDetailType(int detailType) {
        this.detailType = detailType;
    }

    /**
     * The friend, known only by id.
     */
    public UserClass.UserProperty getUser() {
        // Each call builds a new UserProperty, so two results are never the same object.
        return new UserClass.UserProperty(userId);
    }
}
