/*
 * Pairs a waypoint location with the frame it is sent in. The no-argument constructor leaves both
 * null until the setters are called.
 */
package com.elralio.gcs_amap.comms;

/**
 * Waypoint航点携带的消息
 */

public class WayPointBean {

    private Locationwp loc;
    private GhostFrame frame;

    public WayPointBean() {
    }

    public WayPointBean(Locationwp loc, GhostFrame frame) {
        this.loc = loc;
        this.frame = frame;
    }

    public Locationwp getLoc() {
        return loc;
    }

    public void setLoc(Locationwp loc) {
        this.loc = loc;
    }

    public GhostFrame getFrame() {
        return frame;
    }

    public void setFrame(GhostFrame frame) {
        this.frame = frame;
    }
}
