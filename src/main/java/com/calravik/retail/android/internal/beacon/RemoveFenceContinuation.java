/*
 * Task continuation that, when the prior task succeeded, removes the Awareness fence registered
 * under the same fixed key as in AddFencesContinuation and returns that update task. If the prior
 * task failed, it logs a warning and returns an already-completed task with a null result, so the
 * chain resolves successfully instead of failing.
 */
package com.calravik.retail.android.internal.beacon;

import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.helpers.PlotLogger;

public final class RemoveFenceContinuation implements Continuation {
    public final AwarenessGeofenceHandler.AwarenessClient owner;

    public RemoveFenceContinuation(AwarenessGeofenceHandler.AwarenessClient awarenessClient) {
        this.owner = awarenessClient;
    }

    @Override
    public final Object then(Task task) throws Exception {
        Task forResult;
        if (task.isSuccessful()) {
            FenceUpdateRequest build = new FenceUpdateRequest.Builder().removeFence("PLOT").build();
            forResult = this.owner.fenceClient.updateFences(build);
        } else {
            PlotLogger.logWarning(this.owner.context, "AwarenessGeofenceMonitoringService", "removeFence unavailable");
            forResult = Tasks.forResult(null);
        }
        return (Task) forResult;
    }
}
