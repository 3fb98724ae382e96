/*
 * Receives the result of the account-clearing sync and, whatever sendSuccess says, schedules a
 * ClearAccountTask on the service's executor with a delay argument of 1000, passing the plot
 * context on.
 */
package com.calravik.retail.android.internal.geofence;

import com.calravik.retail.android.internal.broadcast.Callbacks;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

public final class ClearAccountCallback implements Callbacks.ResultListener {

    public final GeofenceMatchService service;
    public final EntryCallback entryCallback;

    public ClearAccountCallback(GeofenceMatchService service, EntryCallback entryCallback) {
        this.service = service;
        this.entryCallback = entryCallback;
    }

    @Override
    public void onResult(boolean sendSuccess, Option<PlotContext> plotContext) {
        // Opens the tag that ClearAccountTask completes in its finally block.
        entryCallback.onError("GeofenceMatchService_plotClearAccount");
        this.service.executor.onDwell(new ClearAccountTask(this, plotContext), 1000);
    }
}
