/*
 * Deferred step of account clearing: when the executor runs it, it starts a dwell match run
 * through the service's onDwell with the saved entry callback and plot context.
 */
package com.calravik.retail.android.internal.geofence;

import com.calravik.retail.android.internal.broadcast.DatabaseTask;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

public final class ClearAccountTask implements DatabaseTask {
    public final ClearAccountCallback callback;
    public final Option<PlotContext> plotContext;

    public ClearAccountTask(ClearAccountCallback callback, Option<PlotContext> plotContext) {
        this.callback = callback;
        this.plotContext = plotContext;
    }

    @Override
    public void execute() {
        try {
            callback.service.onDwell(callback.entryCallback, plotContext);
        } finally {
            callback.entryCallback.onComplete("GeofenceMatchService_plotClearAccount");
        }
    }
}
