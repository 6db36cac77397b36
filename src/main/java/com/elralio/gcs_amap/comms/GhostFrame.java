package com.elralio.gcs_amap.comms;

/**
 * 航点坐标系 (MAV_FRAME)。
 */
public enum GhostFrame {
    /**
     * Latitude, longitude, altitude above mean sea level (MAV_FRAME_GLOBAL).
     */
    GLOBAL(0),
    /**
     * Latitude, longitude, altitude relative to home (MAV_FRAME_GLOBAL_RELATIVE_ALT).
     */
    GLOBAL_RELATIVE_ALT(3);

    /**
     * This is the frame number sent; the values 0 and 3 differ from the ordinals.
     */
    private int value;

    GhostFrame(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
