package com.elralio.gcs_amap.comms;

/**
 * 飞控命令 (MAV_CMD)。用于 COMMAND_LONG 的 command 和航点的 command。
 */
public enum GhostCmd {
    /**
     * Navigate to a waypoint (MAV_CMD_NAV_WAYPOINT).
     */
    WAYPOINT(16),
    /**
     * Return to the launch point (MAV_CMD_NAV_RETURN_TO_LAUNCH).
     */
    RETURN_TO_LAUNCH(20),
    /**
     * Land at the location (MAV_CMD_NAV_LAND).
     */
    LAND(21),
    /**
     * Take off; param7 is the altitude (MAV_CMD_NAV_TAKEOFF).
     */
    TAKEOFF(22),
    /**
     * Firmware upload control: param1 1 firmware / 2 bootloader, param2 the step. Its acks carry
     * command 23.
     */
    TELLCOPTER(23),
    /**
     * Firmware upload in buffer mode: param1 1 on, 0 off. Its acks carry command 24.
     */
    FILE_TRANS_MODE(24),
    /**
     * Turn to a heading (MAV_CMD_CONDITION_YAW).
     */
    CONDITION_YAW(115),
    /**
     * Cycle a relay; used for the photo points of a mission (MAV_CMD_DO_REPEAT_RELAY).
     */
    DO_REPEAT_RELAY(182),
    /**
     * Arm (param1 1) or disarm (param1 0) (MAV_CMD_COMPONENT_ARM_DISARM).
     */
    COMPONENT_ARM_DISARM(400),
    /**
     * Low-battery return: param1 1 stops it, 0 resumes it; answered by COMMAND_ACK with the same
     * command and result 0. The code gives no number: MAVLink's first user command
     * (MAV_CMD_USER_1) is used, which still fits the signed 16-bit command that acks are read into.
     */
    MAV_CMD_ELRALIO_UE(31010);

    /**
     * This is the number written to the command field. Received acks must be matched by it, never
     * by ordinal; TAKEOFF is ordinal 3 but value 22. A new value must stay at or below 32767 to
     * fit the signed 16-bit ack command.
     */
    private int value;

    GhostCmd(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
