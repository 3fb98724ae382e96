/*
 * Handles the outcome of registering for location updates, logging a warning through the owning
 * GoogleLocationDao's context when registration failed with an exception.
 */
package com.calravik.retail.android.internal.beacon;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.helpers.Formatting;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.ResultHandler;

public final class LocationFailureCallback implements ResultHandler<Task<Void>> {
    public final GoogleLocationDao.LocationUpdateCallback callback;

    public LocationFailureCallback(GoogleLocationDao.LocationUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handle(Task<Void> task) {
        // Success, or a failure with no exception, passes silently; the consumer is never notified
        // from here.
        if (!task.isSuccessful() && task.getException() != null) {
            PlotLogger.logWarning(this.callback.owner.context, "GoogleLocationDao", "Failed to register for locations: %s", Formatting.formatObject(task.getException()));
        }
    }
}
