/*
 * Runs as a continuation after the geofencing API availability check. On success it removes the
 * geofences registered with the given PendingIntent. On failure it logs a warning and returns a
 * completed task with a null result.
 */
package com.calravik.retail.android.internal.beacon;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.helpers.PlotLogger;

public final class GeofenceRemovalContinuation implements Continuation {
    public final GeofenceHandler.GeofencingClientHolder clientHolder;
    public final PendingIntent intent;

    public GeofenceRemovalContinuation(GeofenceHandler.GeofencingClientHolder holder, PendingIntent intent) {
        this.clientHolder = holder;
        this.intent = intent;
    }

    @Override
    public final Object then(Task task) throws Exception {
        Task task2;
        // The removal task becomes the result of the continueWithTask chain. The fallback turns a
        // failed availability check into a successful null result, so downstream listeners see
        // success.
        if (task.isSuccessful()) {
            task2 = this.clientHolder.client.removeGeofences(this.intent);
        } else {
            PlotLogger.logWarning(this.clientHolder.context, "BasicGoogleMonitoringService", "removeGeofences unavailable: %s", (Object) task.getException());
            task2 = Tasks.forResult(null);
        }

        return task2;
    }
}
