// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves.
package com.lidroid.xutils.exception;

/**
 * A failed DbUtils operation.
 */
public class DbException extends Exception {

    public DbException(Throwable throwable) {
        super(throwable);
    }
}
