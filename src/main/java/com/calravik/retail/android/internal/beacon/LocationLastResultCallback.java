/*
 * Seeds a location request's collector with the fused provider's last known location, so a cached
 * fix can compete alongside live updates; failures are only logged.
 */
package com.calravik.retail.android.internal.beacon;

import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.helpers.Formatting;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.ResultHandler;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.monitor.LocationConsumer;
import com.calravik.retail.android.internal.monitor.LocationFilter;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collections;
import java.util.List;

public final class LocationLastResultCallback implements ResultHandler<Task<Location>> {
    public final GoogleLocationDao.LocationUpdateCallback locationCallback;

    public LocationLastResultCallback(GoogleLocationDao.LocationUpdateCallback locationCallback) {
        this.locationCallback = locationCallback;
    }

    @Override
    public void handle(Task<Location> task) {
        if (task.isSuccessful()) {
            final LocationConsumer.Collector collector = this.locationCallback.resultHandler;
            final Location result = task.getResult();
            // A successful task may still carry no location, in which case the collector is left
            // unchanged.
            if (result != null) {
                // Keep the last known location only if it is more accurate than the current best one
                final LocationFilter filter = collector.filter;
                final List<Location> locations = Collections.singletonList(result);
                final Option<GeoPointWithAccuracy> best = collector.bestLocation;
                // The accuracy of the held best fix is passed to the filter as the limit, for
                // example 25.0 for a 25 m fix, or Float.MAX_VALUE when no fix is held. If the
                // filter picks nothing, orElse keeps the previous best.
                collector.bestLocation = filter.selectBest(locations, best.isEmpty() ? Float.MAX_VALUE : best.get().accuracy).orElse(best);
            }
        } else {
            PlotLogger.logWarning(this.locationCallback.owner.context, "GoogleLocationDao", "Failed to determine last location: %s", Formatting.formatObject(task.getException()));
        }
    }
}
