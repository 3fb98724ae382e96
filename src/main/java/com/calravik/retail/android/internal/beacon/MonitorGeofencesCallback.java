/*
 * Last step of the geofence refresh begun in GeofenceMonitor.reportLocations. It receives the Task
 * from adding the new regions and completes the monitoring entry begun before removal. If the add
 * failed, it logs a warning with the task's exception. Completing the entry first keeps it
 * balanced whether or not the add succeeded.
 */
package com.calravik.retail.android.internal.beacon;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.ResultHandler;
import com.calravik.retail.android.internal.dispatch.EntryCallback;

import java.util.List;

public final class MonitorGeofencesCallback implements ResultHandler {
    public final EntryCallback logger;
    public final GeofenceMonitor monitor;
    public final List geofences;

    public MonitorGeofencesCallback(GeofenceMonitor monitor, EntryCallback entryCallback, List list) {
        this.monitor = monitor;
        this.logger = entryCallback;
        this.geofences = list;
    }

    @Override
    public final void handle(Object obj) {
        Task task = (Task) obj;
        EntryCallback entryCallback = this.logger;
        entryCallback.onComplete("AbstractGeofenceMonitoringService_monitorGeofences");
        if (task.isSuccessful()) {
            this.geofences.size();
        } else {
            PlotLogger.logWarning(this.monitor.context, "AbstractGeofenceMonitoringService",
                    "Failed to start monitoring for geofences: %s", new Object[]{task.getException()});
        }
    }
}
