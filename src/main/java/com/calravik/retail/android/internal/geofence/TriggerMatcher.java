/*
 * Holds a notification store, settings and several marker dependencies, and decides whether a
 * notification's beacon IDs and range match a set of scanned beacons for a trigger type.
 * matchesTrigger reads only its arguments and uses none of the fields.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.Context;

import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.internal.beacon.PerformanceTracker;
import com.calravik.retail.android.internal.broadcast.ReceiverMarker;
import com.calravik.retail.android.internal.broadcast.ServiceMarker;
import com.calravik.retail.android.internal.broadcast.SyncMarker;
import com.calravik.retail.android.internal.broadcast.ContextualPageMarker;
import com.calravik.retail.android.internal.api.Source;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.model.Beacon2;
import com.calravik.retail.android.internal.model.Notification2;

import java.util.Collection;

public final class TriggerMatcher implements ReceiverMarker {

    public final NotificationStore geofenceStore;
    public final Source locationSettings;
    public final Context context;
    public final ServiceMarker notifier;
    public final ContextualPageMarker clock;
    public final PerformanceTracker reporter;
    public final SyncMarker eventStore;

    public TriggerMatcher(NotificationStore geofenceStore, Source locationSettings,
                           ServiceMarker notifier, Context context, ContextualPageMarker clock, PerformanceTracker reporter, SyncMarker eventStore) {
        this.geofenceStore = geofenceStore;
        this.locationSettings = locationSettings;
        this.context = context;
        this.notifier = notifier;
        this.clock = clock;
        this.reporter = reporter;
        this.eventStore = eventStore;
    }

    /**
     * this is generic, not using any Android classes.
     */
    public boolean matchesTrigger(Notification2 notification, Collection<Beacon2> beacons,
                                   TriggerType type) {
        // An empty beacon collection, or one with no beacon matching the IDs, returns false.
        boolean matchFound = false;
        for (Beacon2 b2 : beacons) {

            int major = b2.major;
            int minor = b2.minor;

            // A notification without a majorId never matches any beacon.
            if((!notification.majorId.isEmpty() && notification.majorId.get() == major)){
                // A missing minorId matches any minor.
                if((notification.minorId.isEmpty() || notification.minorId.get() == minor)){
                    // Whatever the range check decides, the loop ends here. So if the first
                    // ID-matching beacon fails the range check, the result is false even when a
                    // later beacon would pass.
                    if (type.equals(TriggerType.ENTER)) {
                        // The range defaults to 30 when unset. For ENTER with range 30, an
                        // accuracy of 12 matches and 40 does not.
                        int matchRange = notification.matchRange.getOrElse(30);
                        if (matchRange >= b2.accuracy)
                            matchFound = true;
                    } else {
                        // EXIT: only count if match range is smaller than current distance
                        if(b2.accuracy != 0) {
                            // Every type other than ENTER takes this branch. With range 30, an
                            // accuracy of 45 matches and 20 does not.
                            int matchRange = notification.matchRange
                                    .getOrElse(30);
                            if (matchRange < b2.accuracy) matchFound = true;
                        } else {
                            // An accuracy of 0 counts as a match for exit without checking the
                            // range.
                            matchFound = true;
                        }
                    }

                    // only the first beacon with matching major and minor is considered
                    break;
                }
            }
        }

        return matchFound;
    }

}
