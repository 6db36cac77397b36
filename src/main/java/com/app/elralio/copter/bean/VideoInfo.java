/*
 * Holds a video's name and URL from the constructor; imageUrl stays null until assigned.
 */
package com.app.elralio.copter.bean;

public class VideoInfo {
    public String videoName;
    public String imageUrl;
    public String videoUrl;
    public VideoInfo(String videoUrl, String videoName) {
        this.videoUrl = videoUrl;
        this.videoName = videoName;
    }
}
