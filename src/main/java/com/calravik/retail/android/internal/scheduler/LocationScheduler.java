/*
 * Decides how long to wait before the next location request, keeps a single alarm for it, and runs
 * the job callback when that alarm fires. reportLocations starts from maxAgeSeconds, or from
 * maxResults when the history is stationary. It may shorten that wait using the distance to the
 * nearest stored point and the recent average speed. It then lengthens the wait to cover the
 * shortest remaining cooldown among nearby notifications. The result is clamped between maxResults
 * and maxAgeSeconds, and scheduleAlarm replaces any pending alarm with it.
 */
package com.calravik.retail.android.internal.scheduler;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;

import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.database.CooldownStore;
import com.calravik.retail.android.internal.api.Receiver;
import com.calravik.retail.android.internal.database.NotificationStateDao;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.broadcast.NotificationObserver;
import com.calravik.retail.android.internal.broadcast.NotificationsLoadedHandler;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.database.CooldownStore;
import com.calravik.retail.android.internal.database.LocationHistory;
import com.calravik.retail.android.internal.database.NotificationStateDao;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.geofence.GeofenceSettings;
import com.calravik.retail.android.internal.helpers.GeoDistance;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.Preconditions;
import com.calravik.retail.android.internal.monitor.LocationMarker;
import com.calravik.retail.android.internal.monitor.LocationReceiver;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.ContextProvider;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class LocationScheduler implements LocationReceiver, ReceiverRegistry {
    public final Context context;
    public final Clock clock;
    public final Settings settings;
    public final Receiver alarms;
    public final ContextProvider contextProvider;
    public final NotificationObserver notificationObserver;
    public final NotificationLookup notificationLookup;
    /**
     * Set by reportState; handle casts it to GeofenceMatchService, so it must hold one before the
     * scheduled alarm is handled.
     */
    public LocationMarker listener;

    public LocationScheduler(Clock clock, Settings settings, Receiver alarms,
            ContextProvider contextProvider, NotificationObserver notificationObserver, Context context,
            NotificationLookup notificationLookup) {
        // All seven dependencies are required at construction, so later methods dereference them
        // without null checks.
        Preconditions.requireNonNull(clock);
        Preconditions.requireNonNull(settings);
        Preconditions.requireNonNull(alarms);
        Preconditions.requireNonNull(contextProvider);
        Preconditions.requireNonNull(notificationObserver);
        Preconditions.requireNonNull(context);
        Preconditions.requireNonNull(notificationLookup);

        this.clock = clock;
        this.settings = settings;
        this.alarms = alarms;
        this.contextProvider = contextProvider;
        this.notificationObserver = notificationObserver;
        this.context = context;
        this.notificationLookup = notificationLookup;
    }

    @Override
    public final void reportLocations(Option<GeoPointWithAccuracy> location,
            Option<List<Notification2>> inGeofence,
            Option<List<Notification2>> nearbyGeofences, EntryCallback tracker) {
        final Calendar now = clock.getCalendar();
        // The time of this report is stored before any of the wait is computed.
        settings.setLocationTimestamp(now.getTimeInMillis());
        // notificationObserver must be a GeofenceSettings, which supplies the limits, stores and
        // clock used below.
        GeofenceSettings policy = (GeofenceSettings) notificationObserver;
        double requestSeconds = policy.maxAgeSeconds;
        boolean stationary = ((LocationHistory) policy.dataStore).isStationary();
        // A stationary history switches the starting wait from maxAgeSeconds to maxResults.
        if (stationary) {
            requestSeconds = policy.maxResults;
        }

        if (!location.isEmpty()) {
            new StringBuilder().append("").append("Got location; ");
            GeoPointWithAccuracy loc = location.get();
            // The distance to the nearest known point drives the speed-based estimate; with no
            // such point the starting wait stands.
            Option<GeoPoint> previous = policy.listener.findNearestLocation(loc);

            if (previous.isDefined()) {
                Double distance = GeoDistance.haversine(loc.latitude, loc.longitude, previous.get().latitude,
                        previous.get().longitude);
                previous.get().toString();

                if (!stationary) {
                    LocationHistory history = (LocationHistory) policy.dataStore;
                    // Speed is averaged only when the history table holds at least sampleSize
                    // rows; with fewer rows the wait falls back to maxResults.
                    if (DatabaseUtils.queryNumEntries(history.helper.getDatabase(), "locationhistory")
                            >= history.sampleSize) {
                        // Average speed over the most recent samples
                        Location previousSample = null;
                        long totalMillis = 0L;
                        double totalMeters = 0.0;
                        // Sums the haversine distance and the absolute time gap between
                        // consecutive samples, so n samples give n - 1 pairs.
                        for (Location sample : history.getRecentLocations(history.sampleSize)) {
                            if (previousSample != null) {
                                double meters = GeoDistance.haversine(previousSample.getLatitude(),
                                        previousSample.getLongitude(), sample.getLatitude(), sample.getLongitude());
                                long millis = Math.abs(sample.getTime() - previousSample.getTime());
                                totalMeters += meters;
                                totalMillis += millis;
                            }
                            previousSample = sample;
                        }

                        // Lower limit, because a speed of zero doesn't permit a correct calculation
                        double useSpeed = Math.max(totalMillis > 0L ? totalMeters / (totalMillis / 1000.0) : 0.0, 0.5);

                        // For example, samples covering 300 m in 200 s give 1.5 m/s; with a
                        // distance of 900 m the wait becomes 900 / 1.5 / 1.5 = 400 s. That shorter
                        // wait applies only when speed is under maxSpeed and accuracy is at most
                        // 2000.
                        if (useSpeed < policy.maxSpeed && loc.accuracy <= 2000.0 && !stationary) {
                            requestSeconds = distance / useSpeed / 1.5;
                        }
                    } else {
                        requestSeconds = policy.maxResults;
                    }
                }
            }
        }

        if (!location.isEmpty()) {
            GeoPointWithAccuracy loc = location.get();
            // Shortest remaining cooldown of the nearby notifications, starting from five years
            double cooldownSeconds = 1.5768E08;
            NotificationStateDao regionStates = (NotificationStateDao) policy.eventStore;
            RegionType regionType = RegionType.GEOFENCE;
            // The entered geofence ids are passed to the store together with the location, a limit
            // of 100, true and a handler bound to tracker; only the primary list is used.
            Set<String> handledIds = ((NotificationStateDao) regionStates).getEnteredIds(regionType);
            NotificationStore store = policy.listener;
            Context policyContext = policy.context;
            // onError is called with "NotificationsLoaded" before the load starts, and the handler
            // built below is tied to the same tracker.
            tracker.onError("NotificationsLoaded");
            List<Notification2> nearby = store.loadRegionNotifications(loc, 100, true, regionType, handledIds,
                    new NotificationsLoadedHandler(policyContext, tracker)).primary;
            // With no nearby notifications there is no cooldown to wait out, so the movement-based
            // wait stands.
            if (nearby.isEmpty()) {
                cooldownSeconds = 0.0;
            } else {
                for (Notification2 notification : nearby) {
                    List<Cooldown> rules = notification.cooldownGroups;
                    double remaining;
                    if (rules != null) {
                        // For each notification, remaining is the longest time left over its
                        // cooldown groups: last match minus now in seconds, plus the group's
                        // cooldownSeconds. For example, a group matched 600 s ago with a 3600 s
                        // cooldown gives 3000 s, while an expired group gives a negative value, so
                        // remaining stays at least 0.
                        remaining = 0.0;
                        for (Cooldown rule : rules) {
                            CooldownStore lookup = policy.settingsStore;
                            String key = rule.groupName;
                            Option<Long> lastTriggered = ((CooldownStore) lookup).getLastMatchTimestamp(key);
                            // Groups that have never matched add nothing.
                            if (!lastTriggered.isEmpty()) {
                                Calendar current = policy.clock.getCalendar();
                                remaining = Math.max(remaining,
                                        (lastTriggered.get().longValue() - current.getTimeInMillis()) / 1000.0
                                                + rule.cooldownSeconds);
                            }
                        }
                    } else {
                        remaining = 0.0;
                    }
                    // The smallest remaining value across notifications is kept, so a single
                    // notification with no active cooldown brings this to zero.
                    cooldownSeconds = Math.min(cooldownSeconds, remaining);
                }
            }
            // The cooldown can only raise the wait, never lower it.
            requestSeconds = Math.max(cooldownSeconds, requestSeconds);
        }

        // Clamps to [maxResults, maxAgeSeconds]; for example, with 60 and 900, a wait of 400 stays
        // 400, 20 becomes 60 and 3000 becomes 900.
        double bounded = Math.max(policy.maxResults, requestSeconds);
        scheduleAlarm(Math.min(policy.maxAgeSeconds, bounded));
    }

    @Override
    public final void reportState(LocationMarker listener) {
        this.listener = listener;
    }

    public final void scheduleAlarm(double seconds) {
        // Rounds to whole seconds, so 399.6 becomes 400, which is both logged and scheduled.
        final long rounded = Math.round(seconds);

        PlotLogger.logDebug(context, None.getInstance(),
                TAG, "Next location will be requested in %d seconds.", rounded);

        final Intent intent = new Intent(LOCATION_SCHEDULER_UPDATE, null, context, PlotBroadcastHandler.class);
        // The same action, component and request code are used on every call, so
        // FLAG_UPDATE_CURRENT yields the token that cancel matches against the previous alarm.
        final PendingIntent i = PendingIntent.getBroadcast(contextProvider.context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Always cancel existing alarm.
        ((AlarmScheduler) alarms).alarmManager.cancel(i);

        ((AlarmScheduler) alarms).scheduleOnce(rounded, i);
    }

    @Override
    public final void report(EntryCallback tracker) {
        // Schedules the longest allowed wait directly, skipping the computation in
        // reportLocations.
        scheduleAlarm(((GeofenceSettings) notificationObserver).maxAgeSeconds);
    }

    //
    // Alarm receiver
    //

    private static final String LOCATION_SCHEDULER_UPDATE = "com.calravik.scheduled-location-update";
    private static final String TAG = "LocationSchedulerService";

    @Override
    public final Collection<String> getActions() {
        return Collections.singleton(LOCATION_SCHEDULER_UPDATE);
    }

    @Override
    public final void handle(Intent intent, final EntryCallback tracker) {
        if (LOCATION_SCHEDULER_UPDATE.equals(intent.getAction())) {
            // Unlike JobTrigger, the job context is looked up under the Plot class; clearCurrent
            // then drops it once the listener has used it.
            Option<PlotContext> job = notificationLookup.findByTrigger(TriggerType2.TRIGGER_JOB, Plot.class);
            // If reportState has not stored a GeofenceMatchService, the call below fails: a null
            // listener throws on the call and another type fails the cast.
            LocationMarker current = listener;
            Collections.emptySet();
            ((GeofenceMatchService) current).onTriggerJob(tracker, job);
            notificationLookup.clearCurrent(job);
        }
    }
}
