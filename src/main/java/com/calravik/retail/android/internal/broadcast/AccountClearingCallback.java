/*
 * Wraps a result listener so that, after forwarding each result, it reports completion of the
 * account-clearing step to an entry callback.
 */
package com.calravik.retail.android.internal.broadcast;

import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

public final class AccountClearingCallback implements Callbacks.ResultListener {
    public final Callbacks.ResultListener delegate;
    public final EntryCallback connector;

    public AccountClearingCallback(Callbacks.ResultListener delegate, EntryCallback connector) {
        this.delegate = delegate;
        this.connector = connector;
    }

    @Override
    public void onResult(boolean success, Option<PlotContext> context) {
        // The delegate is told first; completion is signalled only after it returns, so an
        // exception thrown by the delegate skips the signal.
        this.delegate.onResult(success, context);
        this.connector.onComplete("BasicNotificationService_clearAccount");
    }
}
