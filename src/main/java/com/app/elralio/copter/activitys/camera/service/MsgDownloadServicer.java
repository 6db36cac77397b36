/*
 * A DMission that also carries the HttpHandler of its download, which the service cancels on pause
 * or destroy. getNetFile sets the handler before adding the entry.
 */
package com.app.elralio.copter.activitys.camera.service;

import com.lidroid.xutils.http.HttpHandler;

public class MsgDownloadServicer extends DMission{
    private HttpHandler httpHandler;

/**
 * Takes size before progress, the reverse of DMission's order.
 */
public MsgDownloadServicer(String _mFileName,String _mLink,long _mFileSize,double _mCurrProcess){
        super(_mFileName,_mLink,_mCurrProcess,_mFileSize);
        }

public HttpHandler getHttpHandler(){
        return this.httpHandler;
        }

public void setHttpHandler(HttpHandler httpHandler){
        this.httpHandler = httpHandler;
        }
}
