/*
 * Middle step of the geofence refresh begun in GeofenceMonitor.reportLocations; it receives the
 * Task from removing all existing geofences. On success it passes the new region list and the next
 * handler to addGeofences2, which leaves that handler to complete the monitoring entry. On failure
 * it completes the entry itself and logs the exception, and the new regions are not added.
 */
package com.calravik.retail.android.internal.beacon;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.ResultHandler;
import com.calravik.retail.android.internal.dispatch.EntryCallback;

import java.util.List;

public final class RemoveGeofencesCallback implements ResultHandler {
    public final ResultHandler callback;
    public final EntryCallback logger;
    public final GeofenceMonitor monitor;
    public final List geofences;

    public RemoveGeofencesCallback(GeofenceMonitor geofenceMonitor, List list, ResultHandler resultHandler, EntryCallback entryCallback) {
        this.monitor = geofenceMonitor;
        this.geofences = list;
        this.callback = resultHandler;
        this.logger = entryCallback;
    }

    @Override
    public final void handle(Object obj) {
        Task task = (Task) obj;
        if (task.isSuccessful()) {
            this.monitor.addGeofences2(this.geofences, this.callback);
            return;
        }
        EntryCallback entryCallback = this.logger;
        entryCallback.onComplete("AbstractGeofenceMonitoringService_monitorGeofences");
        PlotLogger.logWarning(this.monitor.context, "AbstractGeofenceMonitoringService",
                "Failed to remove geofences: %s", new Object[]{task.getException()});
    }
}
