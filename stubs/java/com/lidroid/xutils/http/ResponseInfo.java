// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves.
package com.lidroid.xutils.http;

/**
 * The outcome of a request: the body as a String (send) or the written File (download).
 */
public class ResponseInfo<T> {

    /**
     * Only the result here; xUtils's also carries status and headers.
     */
    public final T result;

    ResponseInfo(T result) {
        this.result = result;
    }
}
