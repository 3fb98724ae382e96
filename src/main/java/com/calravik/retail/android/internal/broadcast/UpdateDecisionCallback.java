/*
 * Decides whether a notification data update should run and, when it should, records the new
 * update time and starts a sync with the current location. sync returns early for push triggers,
 * then compares the time and distance since the last stored update against intervals and
 * thresholds from the owner's settings store. A skipped update reports true with the context. An
 * update that runs stores the timestamp, clears a set force-update flag and passes all stored
 * events to sendEventsAndSync.
 */
package com.calravik.retail.android.internal.broadcast;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.helpers.GeoDistance;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Set;

public final class UpdateDecisionCallback implements NotificationSyncer.Syncer {
    public final TriggerType2 trigger;
    public final Option<PlotContext> context;
    public final GeoPointWithAccuracy location;
    /**
     * When true, the update runs whatever the movement and intervals are.
     */
    public final boolean forced;
    public final NotificationSyncer owner;

    public UpdateDecisionCallback(NotificationSyncer owner, TriggerType2 trigger, Option<PlotContext> context,
            GeoPointWithAccuracy location, boolean forced) {
        this.owner = owner;
        this.trigger = trigger;
        this.context = context;
        this.location = location;
        this.forced = forced;
    }

    @Override
    public void sync(Callbacks.ResultListener callback) {
        // Push triggers never update here; they report success at once without touching the stored
        // timestamp.
        if(TriggerType2.TRIGGER_PUSH.equals(this.trigger)) {
            callback.onResult(true, this.context);
            return;
        }

        long now = owner.clock.getCalendar().getTimeInMillis();
        // A missing notifications timestamp counts as 0, so the elapsed time is the full clock
        // value and the suspend window is exceeded.
        long notificationsTimestamp = owner.settingsStore.getNotificationsTimestamp().getOrElse(0L).longValue();
        Option<GeoPoint> lastLocation = owner.settingsStore.getNotificationsLocation();
        int settingsDistanceFilter = owner.settingsStore.getNotificationsDistanceTrigger().getOrElse(0).intValue();
        boolean notificationsForceUpdate = owner.settingsStore.getNotificationsForceUpdate().getOrElse(false).booleanValue();

        // When the force-update flag is set, the owner's defaultDelaySeconds replaces the stored
        // minimum interval; otherwise an unset interval falls back to minRetrySeconds.
        int updateIntervalSeconds;
        if(notificationsForceUpdate) {
            updateIntervalSeconds = owner.defaultDelaySeconds;
        } else {
            updateIntervalSeconds = owner.settingsStore.getNotificationsMinimumUpdateInterval().getOrElse(Integer.valueOf(owner.minRetrySeconds)).intValue();
        }

        boolean moved = false;
        // No stored location counts as moved. Otherwise the device has moved when the distance
        // exceeds the distance trigger scaled by fractionThreshold, e.g. 100 and 0.5 give a
        // threshold of 50; an unset trigger is 0, so any positive distance counts.
        if(lastLocation.isEmpty()) {
            moved = true;
        } else {
            double dist = GeoDistance.distanceBetween(lastLocation.get(), new Some(this.location));
            if(dist > settingsDistanceFilter * owner.fractionThreshold) {
                moved = true;
            }
        }

        // True while the time since the last update is below the update interval; 300 seconds
        // gives a 300000 ms limit, and the absolute value makes a clock set backwards count the
        // same way.
        boolean elapsedMillis = Math.abs(now - notificationsTimestamp) < (long)updateIntervalSeconds * 1000L;
        // Uses the larger of maxRetrySeconds and the suspend interval; 3600 and 600 give a limit of
        // 3600000 ms.
        boolean exceedsSuspendInterval = Math.abs(now - notificationsTimestamp) > 1000L * Math.max(owner.maxRetrySeconds, owner.settingsStore.getSuspendInterval().getOrElse(Integer.valueOf(0)).intValue());
        // With no suspend interval stored this is always false.
        boolean withinSuspendInterval = Math.abs(now - notificationsTimestamp) < 1000L * owner.settingsStore.getSuspendInterval().getOrElse(Integer.valueOf(0)).intValue();
        // Logging only; these messages do not affect the decision below.
        if(this.forced) {
            PlotLogger.logDebug(owner.context, this.context, "BasicNotificationService", "Performing data update during ideal window.");
        } else if(moved) {
            if(elapsedMillis) {
                PlotLogger.logDebug(owner.context, this.context, "BasicNotificationService", "Device has moved significantly, but previous update was too recent.");
            } else {
                PlotLogger.logDebug(owner.context, this.context, "BasicNotificationService", "Device has moved significantly.");
            }
        }

        // Skip the update unless the previous one is too old, the update is forced,
        // or a move (or the flag) is seen outside both minimum intervals.
        if(!exceedsSuspendInterval && !this.forced && (!moved && !notificationsForceUpdate || elapsedMillis || withinSuspendInterval)) {
            // A skipped update reports true, like the push case, and leaves the stored timestamp
            // and flag as they are.
            callback.onResult(true, this.context);
        } else {
            // The beacon notification version is read before the notifications timestamp is set to
            // now, and is what the sync receives.
            Option<Long> beaconNotificationVersion = owner.settingsStore.getBeaconNotificationVersion();
            // The stored timestamp comes from a fresh clock reading, not from the now read above.
            owner.settingsStore.setNotificationsTimestamp(owner.clock.getCalendar().getTimeInMillis());
            // The force flag is consumed once, so the next decision falls back to the stored
            // minimum interval.
            if(notificationsForceUpdate) {
                owner.settingsStore.setNotificationsForceUpdate(false);
            }

            Set<Event> events = owner.store.getEvents();
            // All stored events go with the sync, together with the location and its accuracy
            // boxed as a Float.
            NotificationSyncer.sendEventsAndSync(owner, events, this.location, Float.valueOf(this.location.accuracy), beaconNotificationVersion, this.trigger, callback, this.context);
        }

    }
}
