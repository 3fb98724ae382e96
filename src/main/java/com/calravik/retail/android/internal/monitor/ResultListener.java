/*
 * A callback that receives either an error message or a Result.
 */
package com.calravik.retail.android.internal.monitor;

public interface ResultListener {
    void onError(String error);
    void onResult(Result result);
}
