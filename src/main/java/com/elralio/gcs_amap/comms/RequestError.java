/*
 * Reasons a request is refused, one constant per blocked mode change.
 */
package com.elralio.gcs_amap.comms;

/**
 * 操作失败者的错误信息
 */
public enum RequestError {
    forbiddenChangeModeInLBRTL,         // 在低电量RTL时不允许切换模式
    forbiddenChangeModeInLBLand         // 在低电量land时不允许切换模式
}
