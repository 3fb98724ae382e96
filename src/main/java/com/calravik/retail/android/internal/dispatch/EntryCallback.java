/*
 * BroadcastDispatcher calls onError before a receiver runs and onComplete after it succeeds.
 */
package com.calravik.retail.android.internal.dispatch;

public interface EntryCallback {
    int getRetryCount();

    void onComplete(String str);

    void onError(String str);
}
