package com.elralio.gcs_amap.comms;

/**
 * 航点：命令、参数和位置
 */
public class Locationwp {
    /**
     * Command of the waypoint.
     */
    public GhostCmd id;
    /**
     * Bit 0 is bit 0 of the frame read from the copter.
     */
    public byte options;
    public float p1;
    public float p2;
    public float p3;
    public float p4;
    /**
     * Degrees.
     */
    public double lat;
    /**
     * Degrees, like lat; the two together place the waypoint.
     */
    public double lng;
    /**
     * Metres; relative to home in the GLOBAL_RELATIVE_ALT frame.
     */
    public float alt;
}
