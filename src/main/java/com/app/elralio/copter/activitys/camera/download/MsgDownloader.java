/*
 * Extends DMission and keeps its own copy of the file size, taken from the same constructor
 * argument. Its getmFileSize and setmFileSize override the parent's and use only this copy, so the
 * parent's size field stays at its constructed value.
 */
package com.app.elralio.copter.activitys.camera.download;

import com.app.elralio.copter.activitys.camera.service.DMission;

public class MsgDownloader extends DMission{
    private long mFileSize;
    public MsgDownloader(String myFileName, String myfileLink, double myCurrProgress,long myFileSize) {
        super(myFileName, myfileLink, myCurrProgress,myFileSize);
        this.mFileSize = myFileSize;
    }

    public long getmFileSize() {
        return mFileSize;
    }

    public void setmFileSize(long mFileSize) {
        this.mFileSize = mFileSize;
    }
}
