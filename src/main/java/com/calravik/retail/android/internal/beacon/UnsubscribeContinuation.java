/*
 * Counterpart of SubscribeContinuation: once the prior task succeeds, it unsubscribes the stored
 * PendingIntent from the owner's Nearby MessagesClient and returns that task. If the prior task
 * failed, it logs the exception and returns an already-completed task with a null result, so the
 * chain resolves rather than failing.
 */
package com.calravik.retail.android.internal.beacon;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.helpers.PlotLogger;

public final class UnsubscribeContinuation implements Continuation {
    public final BeaconMonitor.NearbyClient owner;
    public final PendingIntent intent;

    public UnsubscribeContinuation(BeaconMonitor.NearbyClient nearbyClient, PendingIntent pendingIntent) {
        this.owner = nearbyClient;
        this.intent = pendingIntent;
    }

    @Override
    public final Object then(Task task) throws Exception {
        Task forResult;
        if (task.isSuccessful()) {
            forResult = this.owner.client.unsubscribe(this.intent);
        } else {
            PlotLogger.logWarning(this.owner.context, "BeaconMonitoringService",
                    "unsubscribe unavailable: %s", new Object[]{task.getException()});
            forResult = Tasks.forResult(null);
        }
        return (Task) forResult;
    }
}
