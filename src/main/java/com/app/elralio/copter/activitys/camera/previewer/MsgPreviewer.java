/*
 * Holds one item's URL and a selection flag that starts false. The download service's
 * addRealDownloadMissions reads only the URL to start a fetch.
 */
package com.app.elralio.copter.activitys.camera.previewer;

public class MsgPreviewer {

    public MsgPreviewer(String URL){
        this.URL = URL;
    }
    private boolean isChoosed = false;

    public boolean isChoosed() {
        return isChoosed;
    }

    public void setIsChoosed(boolean isChoosed) {
        this.isChoosed= isChoosed;
    }

    private String URL;

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }
}
