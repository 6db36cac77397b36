package com.app.elralio.copter.utils.http;

import com.lidroid.xutils.exception.HttpException;

/**
 * Result of an EhHttpUtils request, delivered on the main thread. onSuccess gets the reply body.
 */
public abstract class HttpCallback {

    /**
     * Only onSuccess and onFailure must be overridden; the other callbacks do nothing by default.
     */
    public void onStart() {
    }

    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(String result);

    public abstract void onFailure(HttpException error, String msg);

    public void onCancelled() {
    }
}
