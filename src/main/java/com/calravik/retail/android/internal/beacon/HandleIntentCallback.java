/*
 * Result handler for a Task that yields a MessagesClient. If the task succeeded with a non-null
 * client, it passes the stored Intent to the client's handleIntent, which delivers the messages
 * carried in the intent to the stored listener. A failed task with an exception only logs a
 * warning. A successful null result, or a failure without an exception, is ignored.
 */
package com.calravik.retail.android.internal.beacon;

import android.content.Intent;

import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.ResultHandler;

public final class HandleIntentCallback implements ResultHandler {
    public final Intent intent;
    public final MessageListener listener;
    public final BeaconMonitor.NearbyClient owner;

    public HandleIntentCallback(BeaconMonitor.NearbyClient nearbyClient, Intent intent, MessageListener messageListener) {
        this.owner = nearbyClient;
        this.intent = intent;
        this.listener = messageListener;
    }

    @Override
    public final void handle(Object obj) {
        Task task = (Task) obj;
        if (task.isSuccessful() && task.getResult() != null) {
            ((MessagesClient) task.getResult()).handleIntent(this.intent, this.listener);
        } else if (task.getException() != null) {
            PlotLogger.logWarning(this.owner.context, "BeaconMonitoringService", "Failed to handle intent");
        }
    }
}
