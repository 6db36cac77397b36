package com.app.elralio.copter.bean;

/**
 * The Wi-Fi camera's listing (parsed with Gson): the names of its files.
 */
public class CameraResult {
    private String[] files;

    /**
     * Null when the JSON has no files field. The array itself is returned, not a copy.
     */
    public String[] getFiles() {
        return files;
    }
}
