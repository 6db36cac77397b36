package com.app.elralio.copter.bean;

/**
 * A friend's nick and portrait file (parsed with Gson). Two beans are equal when their ids are.
 */
public class UserIcoBean {
    private int id;
    private String nick;
    private String ico;

    public UserIcoBean() {
    }

    /**
     * Gives a lookup key: with equals and hashCode by id, contains and indexOf find the full bean
     * from the list.
     */
    public UserIcoBean(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public String getIco() {
        return ico;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((UserIcoBean) o).id;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only id.
        return id;
    }
}
