/*
 * Decides whether a location falls inside a notification's geofence. isInsideRange widens the
 * stored match range by a tenth of itself, clamped to 50–250, and for exits also by the accuracy
 * of a poor fix. It then compares the GeoDistance distance against that widened range.
 * isAccuracySufficient is a separate, coarser test of a fix's accuracy against the range.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.Context;

import com.calravik.retail.android.internal.beacon.PerformanceTracker;
import com.calravik.retail.android.internal.broadcast.ContextualPageMarker;
import com.calravik.retail.android.internal.broadcast.ServiceMarker;
import com.calravik.retail.android.internal.broadcast.SyncMarker;
import com.calravik.retail.android.internal.api.Filter;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.api.Source;
import com.calravik.retail.android.internal.helpers.GeoDistance;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

public final class GeofenceMatcher implements NotificationMatcher {
    public final Context context;
    public final Filter locationStore;
    public final Source geofenceStore;
    public final Settings settings;
    public final ServiceMarker executor;
    public final PerformanceTracker dataService;
    public final SyncMarker sessionState;
    public final ContextualPageMarker eventTracker;

    public GeofenceMatcher(Filter locationStore,
                           Source geofenceStore,
                           Settings settings,
                           ServiceMarker executor,
                           PerformanceTracker dataService,
                           SyncMarker sessionState,
                           ContextualPageMarker eventTracker,
                           Context context) {
        this.locationStore = locationStore;
        this.geofenceStore = geofenceStore;
        this.context = context;
        this.settings = settings;
        this.executor = executor;
        this.dataService = dataService;
        this.sessionState = sessionState;
        this.eventTracker = eventTracker;
    }

    /**
     * Example: a match range of 100 gives a bonus of 10, clamped up to 50, so entry matches within
     * 150. An exit with accuracy 300 widens the range to 100 + max(50, 300) = 400. A range of 3000
     * gives a bonus of 300, clamped down to 250, so 3250.
     */
    public final boolean isInsideRange(Notification2 notification,
                                       GeoPointWithAccuracy location,
                                       boolean isExit,
                                       boolean accurate,
                                       Option<PlotContext> plotContext) {

        // A notification without a location or a match range counts as inside, and no distance is
        // computed.
        boolean positionInside = notification.location.isEmpty() ||
                notification.matchRange.isEmpty();

        if (positionInside) return true;
        else {
            double exitAccuracyBonus = notification.matchRange.get() / 10;
            // Exit only: accuracy up to 200 adds nothing, while a worse accuracy becomes the
            // margin whenever it exceeds the clamped bonus.
            double exitAccuracy = isExit ? location.accuracy <= 200 ? 0 : location.accuracy : 0;
            double exitAccuracyMin = 50;
            double exitAccuracyMax = 250;

            double matchRange = notification.matchRange.get()
                    + Math.max(Math.min(exitAccuracyBonus, exitAccuracyMax), exitAccuracyMin);
            double exitMatchRange = notification.matchRange.get()
                    + Math.max(Math.max(Math.min(exitAccuracyBonus, exitAccuracyMax), exitAccuracyMin), exitAccuracy);

            // Entries are measured only when the caller says the fix is accurate. Exits are always
            // measured, relying on the wider exit range instead.
            boolean satisfiesAccuracy = accurate || isExit;

            if (satisfiesAccuracy) {
                double distance = GeoDistance.distanceBetween(location, notification.location);

                if (PlotLogger.enabled) {
                    if (isExit) {
                        PlotLogger.logDebug(this.context, plotContext, "GeofenceMatching", "Distance to %s: %d (exit match range: %d)", notification.getUniqueId(), Integer.valueOf((int) distance), Integer.valueOf((int) exitMatchRange));
                    } else {
                        PlotLogger.logDebug(this.context, plotContext, "GeofenceMatching", "Distance to %s: %d (match range: %d)", notification.getUniqueId(), Integer.valueOf((int) distance), Integer.valueOf((int) matchRange));
                    }
                }

                return distance <= (isExit ? exitMatchRange : matchRange);
            } else {
                if (PlotLogger.enabled) {
                    PlotLogger.logDebug(this.context, plotContext, "GeofenceMatching", "Not calculating distance to %s since location is not accurate enough compared to the match range: %f (match range: %d)", notification.getUniqueId(), Float.valueOf(location.accuracy), notification.matchRange.getOrElse(0));
                }
                // Entries with a fix that is not accurate are never matched, whatever the
                // distance.
                return false;
            }
        }
    }

    /**
     * True with no match range, with accuracy of at most 200, or with accuracy below twice the
     * range. Example: with range 150, accuracy 250 passes (250 < 300) and 350 fails. With range
     * 100, accuracy 250 fails.
     */
    public final boolean isAccuracySufficient(GeoPointWithAccuracy fresh, Notification2 notification) {
         return notification.matchRange.isEmpty() ||
                 fresh.accuracy <= 200 ||
                 fresh.accuracy < notification.matchRange.get() * 2;
    }
}
