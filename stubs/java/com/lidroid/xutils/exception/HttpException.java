// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves.
package com.lidroid.xutils.exception;

/**
 * A failed HTTP request: an error status (its code is kept) or an I/O failure.
 */
public class HttpException extends Exception {

    /**
     * No getter reads this here, unlike xUtils's getExceptionCode.
     */
    private int exceptionCode;

    public HttpException(int exceptionCode, String detailMessage) {
        super(detailMessage);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(Throwable throwable) {
        super(throwable);
    }
}
