/*
 * Chains geofence registration onto a preceding task. If that task succeeded, it asks the holder's
 * client to add the request's geofences with the given PendingIntent. Otherwise it logs a warning
 * and returns an already-completed task.
 */
package com.calravik.retail.android.internal.beacon;

import android.app.PendingIntent;

import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.helpers.PlotLogger;

public final class AddGeofencesContinuation implements Continuation<Void, Task<Void>> {
  public final GeofencingRequest request;
  public final PendingIntent intent;
  public final GeofenceHandler.GeofencingClientHolder holder;

  public AddGeofencesContinuation(final GeofenceHandler.GeofencingClientHolder holder, final GeofencingRequest request, final PendingIntent intent) {
    this.holder = holder;
    this.request = request;
    this.intent = intent;
  }

  @Override
  public final Task<Void> then(Task<Void> continuationTask) throws Exception {
    Task<Void> localForResult;

    if (continuationTask.isSuccessful()) {
      localForResult = holder.client.addGeofences(request, intent);
    } else {
      // A failed prior task is logged and replaced by a successful empty task, so listeners on the
      // chain see success rather than the exception.
      PlotLogger.logWarning(holder.context, "BasicGoogleMonitoringService", "addGeofences unavailable: %s", continuationTask.getException());
      localForResult = Tasks.forResult(null);
    }

    return localForResult;
  }
}
