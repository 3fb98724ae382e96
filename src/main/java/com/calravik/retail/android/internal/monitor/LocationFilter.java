/*
 * Chooses, from a batch of Android fixes, the most accurate one that is recent enough and meets a
 * given accuracy bar, and converts it to a GeoPointWithAccuracy. goodAccuracy is fixed at 100 and
 * timestamps are always checked.
 */
package com.calravik.retail.android.internal.monitor;

import android.location.Location;

import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Collection;

public final class LocationFilter {
    public final Clock clock;
    public final int maxAgeMillis;
    public final int goodAccuracy;
    public final boolean ignoreTimestamp;

    public LocationFilter(Clock clock, int maxAgeMillis) {
        this.clock = clock;
        this.ignoreTimestamp = false;
        this.goodAccuracy = 100;
        this.maxAgeMillis = maxAgeMillis;
    }

    // Picks the most accurate recent location that is at least as accurate as bestAccuracy
    public final Option<GeoPointWithAccuracy> selectBest(Collection<Location> locations, float bestAccuracy) {
        // An empty batch yields None, and so does a batch holding only nulls, stale fixes or fixes
        // that are too coarse, through the null check after the loop.
        if (locations.isEmpty()) {
            return None.getInstance();
        }

        Location bestLocation = null;
        long time = clock.getCalendar().getTimeInMillis();
        for (Location location : locations) {
            if (location == null) {
                continue;
            } else if (!ignoreTimestamp) {
                // Age is the absolute gap to the clock's time, so fixes timestamped more than
                // maxAgeMillis in the future are skipped as well.
                long deltaMillis = Math.abs(location.getTime() - time);
                if (deltaMillis > maxAgeMillis) {
                    long ageSeconds = deltaMillis / 1000;
                    continue;
                }
            }

            // A fix must be no worse than bestAccuracy and strictly better than the one already
            // chosen, so on ties the earlier fix in the batch wins. Example: with a bar of 150 and
            // accuracies [120, 90, 90], the first 90 is picked.
            if (location.getAccuracy() > bestAccuracy) {
                location.getAccuracy();
                continue;
            } else if (bestLocation != null && !(bestLocation.getAccuracy() > location.getAccuracy())) {
                continue;
            }

            bestLocation = location;
        }

        if (bestLocation == null) {
            return None.getInstance();
        } else {
            // Only latitude, longitude and accuracy are kept; the timestamp and the provider are
            // dropped.
            GeoPointWithAccuracy geoPoint = new GeoPointWithAccuracy(
                bestLocation.getLatitude(),
                bestLocation.getLongitude(),
                bestLocation.getAccuracy()
            );
            return new Some<>(geoPoint);
        }
    }
}
