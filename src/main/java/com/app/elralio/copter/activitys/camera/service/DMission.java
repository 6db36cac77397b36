/*
 * A serializable record of one download: file name, link, progress and file size, with plain
 * getters and setters. The service copies each live entry into a fresh DMission for broadcasts and
 * binder queries, so receivers get a snapshot. The service sets progress to 1.0 on success and
 * -1.0 on failure, and to a two-decimal fraction while loading.
 */
package com.app.elralio.copter.activitys.camera.service;

import java.io.Serializable;

public class DMission implements Serializable{
    private String mFileName;
    private double mCurrProcess;
    private String mLink;
    private long mFileSize;


    /**
     * The argument order is name, link, progress, size.
     */
    public DMission(String _mFileName,String _mLink,double _mCurrProcess,long _mFileSize){
            this.mFileName = _mFileName;
            this.mCurrProcess = _mCurrProcess;
            this.mLink = _mLink;
            this.mFileSize = _mFileSize;
    }
    public String getmFileName() {
        return mFileName;
    }

    public void setmFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public double getmCurrProcess() {
        return mCurrProcess;
    }

    public void setmCurrProcess(double mCurrProcess) {
        this.mCurrProcess = mCurrProcess;
    }

    public String getmLink() {
        return mLink;
    }

    public void setmLink(String mLink) {
        this.mLink = mLink;
    }

    public long getmFileSize() {
        return mFileSize;
    }

    public void setmFileSize(long mFileSize) {
        this.mFileSize = mFileSize;
    }
}
