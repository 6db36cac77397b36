package com.elralio.gcs_amap.comms;

/**
 * 飞行模式。数值是心跳包和 SET_MODE 中的 custom_mode，与 ArduCopter 的模式编号相同。
 */
public enum FlightMode {
    /**
     * The initial mode (ArduCopter STABILIZE).
     */
    NORMAL(0),
    ACRO(1),
    ALT_HOLD(2),
    AUTO(3),
    GUIDED(4),
    LOITER(5),
    RTL(6),
    CIRCLE(7),
    POSITION(8),
    LAND(9),
    OF_LOITER(10),
    TOY(11);

    /**
     * This is the number sent and received, not the ordinal. The two match only because the list
     * runs from 0 to 11 without gaps.
     */
    private int value;

    FlightMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
