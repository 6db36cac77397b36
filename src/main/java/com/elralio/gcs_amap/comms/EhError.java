package com.elralio.gcs_amap.comms;

/**
 * 飞控报告的错误
 */
public enum EhError {
    /**
     * GPS fix too poor: the status text said "3D Fix Failed" or "High GPS HDOP".
     */
    highGpsHdop,        // GPS 信号差
    /**
     * Motors out of balance while the copter sits level, for more than 5 attitude messages.
     */
    notBalance          // 电机不平衡
}
