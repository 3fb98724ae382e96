/*
 * Wraps a result listener so that each result first sets the owner's lastSyncTime to -1 under the
 * owner's lock, then forwards the result unchanged.
 */
package com.calravik.retail.android.internal.broadcast;

import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

public final class ResetTimestampCallback implements Callbacks.ResultListener {
    public final NotificationSyncer owner;
    public final Callbacks.ResultListener delegate;

    public ResetTimestampCallback(NotificationSyncer owner, Callbacks.ResultListener delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    @Override
    public void onResult(boolean success, Option<PlotContext> context) {
        // The lock is released before the delegate runs, so the delegate is never called while
        // holding it.
        synchronized(this.owner.lock) {
            this.owner.lastSyncTime = -1L;
        }
        delegate.onResult(success, context);
    }
}
