/*
 * Holds three magnetometer offset values, one per axis, set together by the constructor and read
 * through public fields.
 */
package com.app.elralio.copter.bean;

public class SensorOffsetBean {
    public float mag_ofs_x;
    public float mag_ofs_y;
    public float mag_ofs_z;

    public SensorOffsetBean(float mag_ofs_x, float mag_ofs_y, float mag_ofs_z) {
        this.mag_ofs_x = mag_ofs_x;
        this.mag_ofs_y = mag_ofs_y;
        this.mag_ofs_z = mag_ofs_z;
    }
}
