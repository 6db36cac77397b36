package com.app.ehang.copter.utils;

public class DataBaseUtil {
    private static DataBaseUtil dataBaseUtil = new DataBaseUtil();

    private DataBaseUtil() {
    }
}
