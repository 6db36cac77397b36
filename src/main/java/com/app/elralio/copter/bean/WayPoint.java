/*
 * One route point: a LatLng position plus integer height and speed.
 */
package com.app.elralio.copter.bean;

public class WayPoint {
    public LatLng latLng;
    public int height;
    public int speed;
}
