/*
 * Creates one instance of itself when the class loads and blocks construction elsewhere.
 */
package com.app.elralio.copter.utils;

public class DataBaseUtil {
    private static DataBaseUtil dataBaseUtil = new DataBaseUtil();

    /**
     * Private, so only this class can create instances.
     */
    private DataBaseUtil() {
    }
}
