/*
 * Describes one request or result of a given Type: a named parameter with a float value, a
 * waypoint index, a Locationwp, or a waypoint count. Each constructor fills only the fields its
 * kind uses and leaves the rest at 0 or null. equals and hashCode look only at key, so two
 * Parameters with the same key but a different type, value or waypoint compare equal, and a set or
 * a contains check treats them as one.
 */
package com.app.elralio.copter.bean;

import com.elralio.gcs_amap.comms.Locationwp;

public class Parameter {
    public static final String TAKE_OFF_ARL = "TAKE_OFF_ARL";
    public static final String RTL_ALT = "RTL_ALT";
    public static final String RTL_ALT_FINAL = "RTL_ALT_FINAL";
    public static final String WPNAV_LOIT_SPEED = "WPNAV_LOIT_SPEED";
    public static final String WPNAV_SPEED = "WPNAV_SPEED";
    public static final String NOTI_GPSLED = "NOTI_GPSLED";
    public static final String NOTI_ARMLED = "NOTI_ARMLED";
    public static final String NOTI_HEADLED = "NOTI_HEADLED";
    private String key;
    private float value;
    private Type type;
    private int wp_index;
    /**
     * Package-private, unlike the other fields, so classes in this package can read it directly as
     * well as through getLocationwp.
     */
    Locationwp locationwp;
    /**
     * No constructor fills this; it stays 0 until setWay_point_count is called.
     */
    private int way_point_count;

    public enum Type {
        READ_PARAMETER, WRITE_PARAMETER, GET_WP, SET_WP, SET_FIRST_WP,
        SET_SECOND_WP, SET_WAP_POINT_COUNT, PARAMETER, WAY_POINT, SET_TAKEOFF_ALT,
        GET_TAKEOFF_ALT, SET_PILOT_LAMP, GET_PILOT_LAMP
    }

    /**
     * For waypoint requests; key stays null, so such requests compare equal to each other.
     */
    public Parameter(Type type, int wp_index) {
        this.type = type;
        this.wp_index = wp_index;
    }

    /**
     * Sets type, key and value; wp_index, locationwp and way_point_count stay at 0 or null.
     */
    public Parameter(Type type, String key, float value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }

    /**
     * Same as the three-argument form with value left at 0.0f.
     */
    public Parameter(Type type, String key) {
        this.type = type;
        this.key = key;
    }

    /**
     * Sets type, key and a Locationwp; value and wp_index stay 0.
     */
    public Parameter(Type type, String key, Locationwp lw) {
        this.key = key;
        this.locationwp = lw;
        this.type = type;
    }

    public Parameter() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Parameter parameter = (Parameter) o;

        // A null key equals only another null key.
        return key == null ? parameter.key == null : key.equals(parameter.key);

    }

    @Override
    public int hashCode() {
        // A null key hashes to 0, in line with equals where all null-key instances are equal; new
        // Parameter(Type.GET_WP, 3) and new Parameter(Type.SET_WP, 5) are equal and both hash to
        // 0.
        return key != null ? key.hashCode() : 0;
    }

    public int getWp_index() {
        return wp_index;
    }

    public void setWp_index(int wp_index) {
        this.wp_index = wp_index;
    }

    public Locationwp getLocationwp() {
        return locationwp;
    }

    public void setLocationwp(Locationwp locationwp) {
        this.locationwp = locationwp;
    }

    public int getWay_point_count() {
        return way_point_count;
    }

    public void setWay_point_count(int way_point_count) {
        this.way_point_count = way_point_count;
    }
}
