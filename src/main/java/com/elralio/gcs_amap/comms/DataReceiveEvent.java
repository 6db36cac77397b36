package com.elralio.gcs_amap.comms;

/**
 * 飞控数据接收回调。由 CopterClient 在创建它的线程（UI 线程）上调用。
 */
public interface DataReceiveEvent {

    /**
     * HEARTBEAT: the current flight mode (null when the number is unknown) and whether the motors
     * are armed.
     */
    void heartbeat(FlightMode mode, boolean armed);

    /**
     * SYS_STATUS: battery voltage in volts, remaining percentage and the sensor health bits.
     */
    void sysStatus(float voltage, int battery_remaining, long sensors_health);

    /**
     * PARAM_VALUE: parameter name and value.
     */
    void getParamValue(String key, float value);

    /**
     * GPS_RAW_INT: position in degrees, fix type and visible satellites.
     */
    void gpsStatus(double lat, double lng, int fix_type, int satellites);

    /**
     * RAW_IMU: accelerometer and compass readings.
     */
    void getCompassData(short xacc, short yacc, short zacc, short xmag, short ymag, short zmag);

    /**
     * SCALED_IMU2: accelerometer and compass readings of the second IMU.
     */
    void getCompassData2(short xacc, short yacc, short zacc, short xmag, short ymag, short zmag);

    /**
     * ATTITUDE: angles in degrees, yaw within 0 to 360.
     */
    void attitude(float roll, float pitch, float yaw);

    /**
     * RC_CHANNELS_RAW: the eight channel values.
     */
    void channels(short ch1in, short ch2in, short ch3in, short ch4in, short ch5in, short ch6in,
                  short ch7in, short ch8in);

    /**
     * MISSION_ITEM: the waypoint of number seq.
     */
    void getWP(short seq, Locationwp locationwp);

    /**
     * MISSION_REQUEST: the copter asks for waypoint seq.
     */
    void GetMissionRequest(int seq);

    /**
     * MISSION_COUNT: number of waypoints on the copter.
     */
    void getWpCount(short count);

    /**
     * VFR_HUD: air and ground speed (m/s), altitude (m), climb rate (m/s), heading (degrees) and
     * throttle (%).
     */
    void hudInfo(float airspeed, float groundspeed, float alt, float climb, int heading, int throttle);

    /**
     * COMMAND_ACK: command, result and the extra sequence byte.
     */
    void getCommandAck(short command, int result, int seq);

    /**
     * SENSOR_OFFSETS: compass offsets.
     */
    void getSensorOffsets(float mag_ofs_x, float mag_ofs_y, float mag_ofs_z);

    /**
     * STATUSTEXT: the text, padded to 50 bytes.
     */
    void getStatusText(String text);

    /**
     * The copter answered a pairing request.
     */
    void paired();

    /**
     * A known error of the copter.
     */
    void onError(EhError error);

    /**
     * A status text that is not a known error.
     */
    void onError(String info);

    /**
     * The copter did not take up the requested mode after 10 tries.
     */
    void setModeTimeout(FlightMode mode);

    /**
     * The copter did not echo the requested channel values after 20 tries.
     */
    void setChannelTimeout();

    /**
     * Result of a camera command: photo or video, the video state (1 recording, 0 stopped) and
     * success.
     */
    void getCameraAck(boolean photo, int number, boolean success);
}
