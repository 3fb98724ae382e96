/*
 * Task continuation that, once the prior task has succeeded, registers the stored fences with the
 * owner's Awareness fence client under one fixed key and sends their triggers to the stored
 * PendingIntent. It returns that update task. If the prior task failed, it logs a warning and
 * returns an already-completed task with a null result, so the chain resolves instead of carrying
 * the failure forward.
 */
package com.calravik.retail.android.internal.beacon;

import android.app.PendingIntent;

import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.helpers.PlotLogger;

import java.util.List;

public final class AddFencesContinuation implements Continuation {
    public final List fences;
    public final AwarenessGeofenceHandler.AwarenessClient owner;
    public final PendingIntent pendingIntent;

    public AddFencesContinuation(AwarenessGeofenceHandler.AwarenessClient awarenessClient, List list, PendingIntent pendingIntent) {
        this.owner = awarenessClient;
        this.fences = list;
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final Object then(Task task) throws Exception {
        Task forResult;
        if (task.isSuccessful()) {
            // Folds the fences into one OR fence, which is true whenever any one of them is true.
            AwarenessFence or = AwarenessFence.or(this.fences);
            FenceUpdateRequest build = new FenceUpdateRequest.Builder().addFence("PLOT", or, this.pendingIntent).build();
            forResult = this.owner.fenceClient.updateFences(build);
        } else {
            PlotLogger.logWarning(this.owner.context, "AwarenessGeofenceMonitoringService", "addFences unavailable");
            forResult = Tasks.forResult(null);
        }
        return (Task) forResult;
    }
}
