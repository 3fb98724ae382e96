/*
 * Handles the result of a geofence data update. It schedules a retry when the update failed, then
 * runs the match on the data currently available. On success it records OK, registers the Slc and
 * updates beacon monitoring; on failure it records DATA_UPDATE_FAILED. Finishing the run,
 * completing the label and clearing the lookup context follow as in GeofenceMatchCallback.
 */
package com.calravik.retail.android.internal.geofence;

import com.calravik.retail.android.internal.broadcast.Callbacks;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

public final class GeofenceUpdateCallback implements Callbacks.ResultListener {

    public final GeofenceMatchService service;
    public final Option trigger;
    public final EntryCallback task;
    public final Callback2 params;

    public GeofenceUpdateCallback(GeofenceMatchService service, Option trigger, EntryCallback task, Callback2 params){
        this.service = service;
        this.trigger = trigger;
        this.task = task;
        this.params = params;
    }

    @Override
    public final void onResult(boolean success, Option<PlotContext> plotContext) {
        try {
            try {
                // Passes true when the update failed. The match below still runs, against whatever
                // data is stored.
                service.monitorState.scheduleDataUpdateRetry(!success);
                GeofenceMatchService.performGeofenceMatch(service, trigger, task, plotContext);

                // An exception from the match skips this status and monitoring block, leaving the
                // status as it was.
                if(success) {
                    service.syncStatus.status = "OK";
                    service.registerSlc(task, plotContext);

                    ((BeaconService2) service.observer).updateMonitoring(task, plotContext);
                }else{
                    service.syncStatus.status = "DATA_UPDATE_FAILED";
                }
            } catch (Exception e) {
                PlotLogger.logError(service.context, "GeofenceMatchService", "Error during update and checking for matches", e);
            }

            // Reached even after a caught exception, so the run is always finished before the
            // finally block.
            service.finishMatchRun(Boolean.TRUE, params, task);
        } finally {
            task.onComplete("GeofenceMatchService_performDataUpdate");
            service.notificationLookup.clearCurrent(plotContext);
        }
    }
}
