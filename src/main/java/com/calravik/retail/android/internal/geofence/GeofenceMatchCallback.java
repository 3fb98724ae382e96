/*
 * Completes a geofence match run once a result arrives: it matches with the stored trigger and
 * task, logs any exception, then finishes the run. Completing the performDataUpdate label and
 * clearing the current lookup context happen in a finally block. The success flag is not read.
 */
package com.calravik.retail.android.internal.geofence;

import com.calravik.retail.android.internal.broadcast.Callbacks;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

public final class GeofenceMatchCallback implements Callbacks.ResultListener {

    public final GeofenceMatchService service;
    public final Option trigger;
    public final EntryCallback task;
    public final Callback2 params;

    public GeofenceMatchCallback(GeofenceMatchService service, Option trigger, EntryCallback task, Callback2 params){
        this.service = service;
        this.trigger = trigger;
        this.task = task;
        this.params = params;
    }

    @Override
    public final void onResult(boolean success, Option<PlotContext> plotContext) {
        try {
            try {
                GeofenceMatchService.performGeofenceMatch(service, trigger, task, plotContext);
            } catch (Exception e) {
                PlotLogger.logError(service.context, "GeofenceMatchService", "Error during checking for matches", e);
            }

            // Reached even when the match threw, because that exception is caught and logged
            // above.
            service.finishMatchRun(Boolean.TRUE, params, task);
        } finally {
            // In finally, so the label is completed and the context cleared even if finishMatchRun
            // throws.
            task.onComplete("GeofenceMatchService_performDataUpdate");
            service.notificationLookup.clearCurrent(plotContext);
        }
    }
}
