/*
 * Task continuation that, once the prior task succeeds, subscribes the owner's Nearby
 * MessagesClient with the stored PendingIntent and options and returns the subscribe task.
 * Matching messages then arrive as broadcasts through that intent rather than through a live
 * listener. When the prior task fails, it logs the exception as a warning and returns an
 * already-completed task with a null result, so the chain ends without an error.
 */
package com.calravik.retail.android.internal.beacon;

import android.app.PendingIntent;

import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.helpers.PlotLogger;

public final class SubscribeContinuation implements Continuation {
    public final BeaconMonitor.NearbyClient owner;
    public final PendingIntent intent;
    public final SubscribeOptions options;

    public SubscribeContinuation(BeaconMonitor.NearbyClient nearbyClient, PendingIntent pendingIntent, SubscribeOptions subscribeOptions) {
        this.owner = nearbyClient;
        this.intent = pendingIntent;
        this.options = subscribeOptions;
    }

    @Override
    public final Object then(Task task) throws Exception {
        Task forResult;
        if (task.isSuccessful()) {
            forResult = this.owner.client.subscribe(this.intent, this.options);
        } else {
            PlotLogger.logWarning(this.owner.context, "BeaconMonitoringService",
                    "subscribe unavailable: %s", new Object[]{task.getException()});
            forResult = Tasks.forResult(null);
        }
        return (Task) forResult;
    }
}
