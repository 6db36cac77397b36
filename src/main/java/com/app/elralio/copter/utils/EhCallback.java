/*
 * Callback contract with one method for success carrying a result object and one for failure.
 */
package com.app.elralio.copter.utils;

public interface EhCallback {
    public void onSuccess(Object obj);

    public void onFailure();
}
