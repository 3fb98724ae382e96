/*
 * Runs geofence match cycles and account clearing. Trigger methods call doMatchRun, which drops
 * requests while matchRunning is set and may defer the run through the executor.
 * doMatchRunWithoutDelay checks settings gates and the match interval, stamps the last match time,
 * then requests a location whose consumer stores history, starts a sync through performDataUpdate
 * and broadcasts the location. performGeofenceMatch compares notifications near a location with
 * stored entered and dwelling ids, saves the still-entered set, offers matches and reports nearby
 * and dwelling lists to the location receiver. matchRunning, syncStatus and the settings
 * timestamps are the state these paths share.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.beacon.Action;
import com.calravik.retail.android.internal.beacon.PerformanceTracker;
import com.calravik.retail.android.internal.broadcast.AccountClearingCallback;
import com.calravik.retail.android.internal.broadcast.Callbacks;
import com.calravik.retail.android.internal.broadcast.ContextualPageMarker;
import com.calravik.retail.android.internal.broadcast.ContextualPageService;
import com.calravik.retail.android.internal.broadcast.DatabaseTask;
import com.calravik.retail.android.internal.broadcast.EventStore;
import com.calravik.retail.android.internal.broadcast.ResetTimestampCallback;
import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.broadcast.NotificationRefreshSender;
import com.calravik.retail.android.internal.broadcast.NotificationStatusRecorder;
import com.calravik.retail.android.internal.broadcast.NotificationSyncer;
import com.calravik.retail.android.internal.broadcast.NotificationsLoadedHandler;
import com.calravik.retail.android.internal.broadcast.ServiceDependencies;
import com.calravik.retail.android.internal.broadcast.SyncStatus;
import com.calravik.retail.android.internal.broadcast.StaleEventsUpdate;
import com.calravik.retail.android.internal.broadcast.UpdateDecisionCallback;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.EntryListener;
import com.calravik.retail.android.internal.dispatch.ListHolder;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.database.CooldownStore;
import com.calravik.retail.android.internal.database.NotificationStateDao;
import com.calravik.retail.android.internal.database.LocationHistory;
import com.calravik.retail.android.internal.database.NotificationOpenedStore;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.events.EventListener;
import com.calravik.retail.android.internal.helpers.NotificationUtils;
import com.calravik.retail.android.internal.helpers.PermissionChecker;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.monitor.BaseScanner;
import com.calravik.retail.android.internal.monitor.EventMarker;
import com.calravik.retail.android.internal.monitor.LocationConsumer;
import com.calravik.retail.android.internal.monitor.LocationMarker;
import com.calravik.retail.android.internal.monitor.LocationReceiver;
import com.calravik.retail.android.internal.monitor.LocationRequester;
import com.calravik.retail.android.internal.monitor.Monitor;
import com.calravik.retail.android.internal.monitor.MonitorListener;
import com.calravik.retail.android.internal.monitor.MonitorState;
import com.calravik.retail.android.internal.monitor.Result;
import com.calravik.retail.android.internal.monitor.ResultListener;
import com.calravik.retail.android.internal.monitor.ScanCallbacks;
import com.calravik.retail.android.internal.platform.NotificationCanceller;
import com.calravik.retail.android.internal.platform.NotificationsManager;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Setting;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.api.Source;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GeofenceMatchService
        implements EventListener, ScanCallbacks, LocationMarker, Result,
        MonitorListener, EventMarker, ReceiverRegistry {
    public final LocationRequester locationRequester;
    public final LocationReceiver locationReceiver;
    public final PermissionChecker permissionChecker;
    public final ContextualPageMarker contextualPageMarker;
    public final BaseScanner slcRegistrar;
    public final Clock clock;
    public final Callbacks syncer;
    public final GeofenceMatcher matcher;
    public final EventStore eventStore;
    public final MonitorState monitorState;
    public final Source stateSource;
    public final PerformanceTracker metrics;
    public final NotificationStatusRecorder statusRecorder;
    public final NotificationsManager notificationsManager;
    public final NotificationLookup notificationLookup;
    public final Monitor monitor;
    /**
     * When present, performDataUpdate hands it the public token, if one is set, through onError
     * before each sync request.
     */
    public final Option<ResultListener> statusListener;

    public Observer observer;
    /**
     * Holds the status string that handle returns to get_status requests; performDataUpdate sets
     * it to LOCATION_UPDATE_FAILED when no location was obtained.
     */
    public final SyncStatus syncStatus = new SyncStatus();

    public final EntryListener executor;
    public final Context context;

    public final Settings settings;

    /**
     * Cast to LocationHistory by storeLocationHistory, which writes the locationhistory table
     * through its helper.
     */
    public final Setting locationHistory;

    /**
     * Minimum gap in milliseconds between two non-dwell runs, compared against the stored last
     * match timestamp; emulator testing lowers the gap to 1000.
     */
    public final int minMatchIntervalMs;
    /**
     * Delay passed to the executor when doMatchRun defers a run for a location update.
     */
    public final int executorDelayMs;

    /**
     * Set by doMatchRun before any work starts and cleared by finishMatchRun; while true, further
     * doMatchRun calls return without running or queueing anything.
     */
    public boolean matchRunning = false;
    /**
     * Supplies the repository, settings clock and session manager used to schedule the next dwell
     * check at the end of performGeofenceMatch.
     */
    public final ServiceDependencies serviceDependencies;


    public GeofenceMatchService(GeofenceMatcher matcher,
                                LocationReceiver lr,
                                LocationRequester lrq,
                                MonitorState monitorState,
                                Source stateSource,
                                ServiceDependencies serviceDependencies,
                                Callbacks syncer,
                                Settings settings,
                                Clock clock,
                                EventStore eventStore,
                                Setting geofenceHistory,
                                Option<ResultListener> statusListener,
                                NotificationsManager notificationsManager,
                                BaseScanner slcRegistrar,
                                PermissionChecker permissionChecker,
                                EntryListener executor,
                                Context context,
                                PerformanceTracker metrics,
                                NotificationStatusRecorder statusRecorder,
                                NotificationLookup notificationLookup,
                                Monitor monitor,
                                ContextualPageMarker contextualPageMarker) {
        this.matcher = matcher;
        this.locationReceiver = lr;
        this.locationRequester = lrq;
        this.monitorState = monitorState;
        this.stateSource = stateSource;
        this.serviceDependencies = serviceDependencies;
        this.syncer = syncer;
        this.settings = settings;
        this.clock = clock;
        this.eventStore = eventStore;
        this.locationHistory = geofenceHistory;
        this.statusListener = statusListener;
        this.notificationsManager = notificationsManager;
        this.slcRegistrar = slcRegistrar;
        this.permissionChecker = permissionChecker;
        this.executor = executor;
        this.context = context;
        // Both intervals are fixed at 5000 here and cannot be set by callers.
        this.minMatchIntervalMs = 5000;
        this.executorDelayMs = 5000;
        this.metrics = metrics;
        this.statusRecorder = statusRecorder;
        this.notificationLookup = notificationLookup;
        this.monitor = monitor;

        this.contextualPageMarker = contextualPageMarker;
    }

    /**
     * Runs one matching pass for an optional location. With no location it only records the
     * permission and location failure flags. With one it runs two queries: a nearest query of up
     * to 100 notifications that decides what to trigger and which ids stay entered, and a load of
     * up to maxGeofencesMonitored notifications that is split into nearby and dwelling lists. Both
     * paths end in reportLocations, with None for both lists when the location is empty.
     */
    public static void performGeofenceMatch(
            final GeofenceMatchService service,
            Option<GeoPointWithAccuracy> location,
            final EntryCallback entryCallback,
            final Option<PlotContext> plotContext) {
        Option<List<Notification2>> dwellNotifications;
        Option<List<Notification2>> nearByNotifications;
        if (location.isEmpty()) {
            dwellNotifications = None.getInstance();
            nearByNotifications = None.getInstance();

            // Without a location, report a missing fine location permission and an unavailable location.
            NotificationStatusRecorder statusRecorder = service.statusRecorder;
            // The permission flag is true only when fine location is missing, while the location
            // flag below is set true unconditionally, so both can be true together.
            boolean permissionMissing = !service.permissionChecker.hasFineLocation();
            if (statusRecorder.enabled) {
                statusRecorder.notifier.setMatchRunFailedDueToLocationPermission(permissionMissing);
            }
            NotificationStatusRecorder unavailableRecorder = service.statusRecorder;
            if (unavailableRecorder.enabled) {
                unavailableRecorder.notifier.setMatchRunFailedDueToLocation(true);
            }
        } else {
            // Drops the cached contextual page for the GEOFENCE region before any matching starts.
            RegionType regionType = RegionType.GEOFENCE;
            ((ContextualPageService) service.contextualPageMarker).clearCachedPage(regionType);
            // Reset errors
            NotificationStatusRecorder statusRecorder = service.statusRecorder;
            if (statusRecorder.enabled) {
                statusRecorder.notifier.setMatchRunFailedDueToLocationPermission(false);
            }
            NotificationStatusRecorder unavailableRecorder = service.statusRecorder;
            if (unavailableRecorder.enabled) {
                unavailableRecorder.notifier.setMatchRunFailedDueToLocation(false);
            }

            GeoPointWithAccuracy geo = location.get();
            GeofenceMatcher matcher = (GeofenceMatcher) service.matcher;
            PlotLogger.logDebug(matcher.context, plotContext, "GeofenceMatching", "Checking for geofence matches.");
            ((NotificationStatusRecorder) matcher.sessionState).clearLatestMatchRun(regionType);
            ((NotificationStatusRecorder) matcher.sessionState).pushRecentMatch(geo);
            Set<String> enteredIds = ((NotificationStateDao) matcher.geofenceStore).getEnteredIds(regionType);
            Set<String> pendingIds = ((NotificationStateDao) matcher.geofenceStore).getDwellingIds(null, regionType);
            // Only the loadRegionNotifications call falls inside this timing; the elapsed
            // milliseconds go to the find_nearest_query_ms metric.
            long queryStart = System.currentTimeMillis();
            // knownIds is the union of entered and dwelling ids and is what the nearest query
            // receives as its set of ids.
            Set<String> knownIds = new HashSet<>();
            knownIds.addAll(enteredIds);
            knownIds.addAll(pendingIds);
            CommonMatchingService2 handler = (CommonMatchingService2) matcher.executor;
            // The tag is opened before queryCallback is built around the same entryCallback; the
            // query then loads at most 100 notifications around geo with the third argument true.
            entryCallback.onError("CommonMatchingService");
            CommonMatchingService queryCallback = new CommonMatchingService(handler, entryCallback);
            ListHolder nearest = ((NotificationStore) matcher.locationStore)
                    .loadRegionNotifications(geo, 100, true, regionType, knownIds, queryCallback);
            PerformanceTracker matcherMetrics = matcher.dataService;
            long queryDuration = System.currentTimeMillis() - queryStart;
            // An Exception from the metrics trace is caught and dropped so a failing metric does
            // not stop the match run; the same guard wraps every metric call below.
            try {
                if (matcherMetrics.enabled) {
                    matcherMetrics.trace.putMetric("find_nearest_query_ms", queryDuration);
                }
            } catch (Exception e) {
                e.getMessage();
            }

            // partitionNotification spreads each triggered non-contextual notification over these
            // sets; insideNotifications later decides which entered ids remain, and candidates
            // only reach toTrigger after filterDwelling.
            HashSet<Notification2> toTrigger = new HashSet<>();
            HashSet<Notification2> insideNotifications = new HashSet<>();
            HashSet<Notification2> candidates = new HashSet<>();
            for (Notification2 notification : nearest.primary) {
                // Entered and pending both count as "already known" when isInsideRange is asked.
                boolean wasEntered = enteredIds.contains(notification.getUniqueId());
                boolean wasPending = pendingIds.contains(notification.getUniqueId());
                boolean inside = matcher.isAccuracySufficient(geo, notification);
                boolean triggered = matcher.isInsideRange(notification, geo, wasEntered || wasPending, inside, plotContext);
                // Contextual notifications are handed to ContextualPageService and never reach the
                // trigger sets; every notification, triggered or not, is still evaluated by the
                // session recorder below.
                if (triggered) {
                    if (notification.contextual) {
                        ((ContextualPageService) matcher.eventTracker).handleTrigger(notification, plotContext);
                    } else {
                        NotificationUtils.partitionNotification(notification, toTrigger, insideNotifications, candidates);
                    }
                }
                ((NotificationStatusRecorder) matcher.sessionState).evaluateGeofenceEvent(notification, triggered,
                        !notification.triggerOnExit, inside, geo, RegionType.GEOFENCE);
            }

            Collection<Notification2> nearestItems = nearest.primary;
            Set<String> insideIds = ((NotificationStateDao) matcher.geofenceStore).getEnteredIds(RegionType.GEOFENCE);
            // exitedIds starts as every stored entered id and loses each id found in
            // insideNotifications. For example, stored ids {a, b, c} with insideNotifications {a}
            // leave exitedIds {b, c} and stillInsideIds {a}.
            HashSet<String> exitedIds = new HashSet<>(insideIds);
            HashSet<String> stillInsideIds = new HashSet<>();
            for (Notification2 notification : insideNotifications) {
                exitedIds.remove(notification.getUniqueId());
                stillInsideIds.add(notification.getUniqueId());
                notification.getUniqueId();
            }
            ArrayList<Notification2> exitNotifications = new ArrayList<>();
            // Only exit-triggered notifications from the nearest results are checked; one still
            // inside range keeps its id, otherwise it becomes an exit notification. Exited ids
            // with no such notification are not added to stillInsideIds, which is what saveEntered
            // receives.
            for (String id : exitedIds) {
                for (Notification2 notification : nearestItems) {
                    if (notification.getUniqueId().equals(id) && notification.triggerOnExit) {
                        if (matcher.isInsideRange(notification, geo, true, matcher.isAccuracySufficient(geo, notification), plotContext)) {
                            stillInsideIds.add(id);
                        } else {
                            exitNotifications.add(notification);
                        }
                    }
                }
            }
            ((NotificationStateDao) matcher.geofenceStore).saveEntered(stillInsideIds, RegionType.GEOFENCE);
            // Exit notifications and the dwelling-filtered candidates join the partitioned
            // triggers first, so the filterHasToLeave removal applies to all three sources.
            toTrigger.addAll(exitNotifications);
            toTrigger.addAll(handler.filterDwelling(candidates, RegionType.GEOFENCE));
            toTrigger.removeAll(((NotificationStateDao) matcher.geofenceStore).filterHasToLeave(toTrigger, RegionType.GEOFENCE));
            // An empty result still records a zero offered count and closes the match run here
            // through completeMatchRun; a non-empty one is passed to handleMatches instead.
            if (!toTrigger.isEmpty()) {
                // Duplicates are removed before sorting, so the offered count below is taken from
                // the deduplicated list.
                List<Notification2> offered = NotificationUtils.sortNotifications(
                        (Collection) NotificationUtils.removeDuplicates(toTrigger));
                int offeredCount = offered.size();
                try {
                    if (matcherMetrics.enabled) {
                        matcherMetrics.trace.putMetric("notifications_offered_per_matchrun", offeredCount);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                handler.handleMatches(offered, entryCallback, plotContext);
            } else {
                try {
                    if (matcherMetrics.enabled) {
                        matcherMetrics.trace.putMetric("notifications_offered_per_matchrun", 0);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                ((NotificationStatusRecorder) matcher.sessionState).completeMatchRun(RegionType.GEOFENCE);
            }
            // The trace is stopped after either branch, under the same exception guard.
            try {
                if (matcherMetrics.enabled) {
                    matcherMetrics.trace.stop();
                }
            } catch (Exception e) {
                e.getMessage();
            }

            // Second phase: entered and dwelling ids are read from stateSource, not from the
            // matcher's geofenceStore, and passed as known ids to a load with the third argument
            // false.
            Set<String> loadedEnteredIds = ((NotificationStateDao) service.stateSource).getEnteredIds(RegionType.GEOFENCE);
            Set<String> loadedKnownIds = new HashSet<>();
            loadedKnownIds.addAll(loadedEnteredIds);
            loadedKnownIds.addAll(((NotificationStateDao) service.stateSource).getDwellingIds(null, RegionType.GEOFENCE));
            GeofenceMatcher loadingMatcher = (GeofenceMatcher) service.matcher;
            // If no maxGeofencesMonitored is configured, 100 items are loaded.
            int maxGeofencesMonitored = loadingMatcher.settings.getMaxGeofencesMonitored().getOrElse(100);
            entryCallback.onError("NotificationsLoaded");
            NotificationsLoadedHandler loadedHandler = new NotificationsLoadedHandler(loadingMatcher.context, entryCallback);
            ListHolder loaded = ((NotificationStore) loadingMatcher.locationStore)
                    .loadRegionNotifications(geo, maxGeofencesMonitored, false, RegionType.GEOFENCE, loadedKnownIds, loadedHandler);
            List<Notification2> loadedItems = loaded.primary;
            ArrayList<Notification2> nearbyNotifications = new ArrayList<>();
            ArrayList<Notification2> dwellingNotifications = new ArrayList<>();
            // Entered notifications go to the dwelling list unchanged; exit-triggered ones with a
            // matchRange go there as widened copies; everything else, including exit-triggered
            // ones without a matchRange, goes to the nearby list.
            for (Notification2 notification : loadedItems) {
                if (loadedEnteredIds.contains(notification.getUniqueId())) {
                    dwellingNotifications.add(notification);
                    continue;
                }
                if (notification.triggerOnExit && notification.matchRange.isDefined()) {
                    if (notification.matchRange.isDefined()) {
                        // Widen the radius of exit triggers by a tenth, clamped between 50 and 250.
                        int radius = notification.matchRange.get().intValue();
                        // For example, radius 1000 gives 1000 / 10 = 100, inside the clamp, so
                        // 1100; radius 200 gives 20, raised to 50, so 250; radius 5000 gives 500,
                        // capped at 250, so 5250. The division is integer division.
                        int widenedRadius = Math.max(50, Math.min(notification.matchRange.get().intValue() / 10, 250)) + radius;
                        // The copy repeats every field of the original except matchRange, which
                        // gets the widened value; the loaded notification itself is left
                        // unchanged.
                        dwellingNotifications.add(new Notification2(notification.regionId, notification.trackingId,
                                notification.location, notification.majorId, notification.minorId,
                                notification.message, notification.timespans, notification.data,
                                notification.regionLabel, new Some<>(widenedRadius), notification.triggerOnExit,
                                notification.dwellingMinutes, notification.cooldownGroups, notification.landingPageNotification,
                                notification.geotrigger, notification.appLinkNotification, notification.contextual,
                                notification.segmentationIds, notification.segmentationProperties, notification.version,
                                notification.groupName, notification.priority, notification.extras,
                                notification.triggerProperties, notification.polygon));
                    } else {
                        dwellingNotifications.add(notification);
                    }
                } else {
                    nearbyNotifications.add(notification);
                }
            }

            ServiceDependencies dependencies = service.serviceDependencies;
            // Schedules a dwell check for the earliest expiry in the repository, when there is
            // one.
            Option<Long> nextUpdateTime = ((NotificationStateDao) dependencies.repository).getEarliestExpiry();
            if (!nextUpdateTime.isEmpty()) {
                long now = dependencies.settings.getDate().getTime();
                // The gap is rounded up to whole seconds: an expiry 2500 ms ahead gives 2.5, so 3.
                // An expiry at or before now gives 0 or less, and nothing is scheduled.
                long secondsLeft = (long) Math.ceil((nextUpdateTime.get().longValue() - now) / 1000.0F);
                nextUpdateTime.get();
                if (secondsLeft > 0L) {
                    dependencies.sessionManager.scheduleDwell(secondsLeft);
                }
            }

            nearByNotifications = new Some<>(nearbyNotifications);
            Some<List<Notification2>> dwelling = new Some<>(dwellingNotifications);
            // The monitor receives the whole loaded holder, while the location receiver below gets
            // only the split lists.
            service.monitor.onActivities(loaded, entryCallback, plotContext);
            dwellNotifications = dwelling;
        }
        service.locationReceiver.reportLocations(location, nearByNotifications, dwellNotifications, entryCallback);
    }

    /**
     * Logs a hint when no location was obtained; otherwise appends the location to the
     * locationhistory table, pruning the oldest rows first. In both cases the visit is then
     * recorded in the event store with the current clock time and the possibly empty location.
     */
    public static void storeLocationHistory(GeofenceMatchService service,
                                            Option<GeoPointWithAccuracy> location,
                                            Option<PlotContext> plotContext) {

        if (location.isEmpty()) {
            PlotLogger.logDebug(
                    service.context,
                    plotContext,
                    "GeofenceMatchService",
                    "Failed to obtain your current location. To make sure that it is possible to receive a location enable WIFI, enable location services and ensure an internet connection is available.");
        } else {
            GeoPointWithAccuracy geo = location.get();

            if (PlotLogger.enabled) {
                PlotLogger.logDebug(service.context, plotContext, "GeofenceMatchService", "Got location: %.4f,%.4f (%.1f)", geo.latitude, geo.longitude, geo.accuracy);
            }

            LocationHistory history = (LocationHistory) service.locationHistory;
            SQLiteDatabase database = history.helper.getDatabase();
            try {
                long entryCount = DatabaseUtils.queryNumEntries(database, "locationhistory");
                // The table keeps at most the larger of sampleSize and minSamples rows.
                long limit = Math.max(history.sampleSize, history.minSamples);
                // Drop the oldest entries so that the new one stays within the limit.
                if (entryCount >= limit) {
                    // For example, 12 rows with a limit of 10 deletes the 3 lowest rowids, and the
                    // insert brings the count back to 10; 9 rows deletes nothing.
                    database.execSQL("DELETE FROM locationhistory WHERE rowid IN (SELECT rowid FROM locationhistory ORDER BY rowid ASC LIMIT "
                            + (entryCount - limit + 1L) + ")");
                }
                ContentValues values = new ContentValues();
                values.put("timestamp", history.clock.getDate().getTime());
                values.put("latitude", geo.latitude);
                values.put("longitude", geo.longitude);
                values.put("accuracy", geo.accuracy);
                database.insert("locationhistory", null, values);
            } catch (Exception e) {
                e.getMessage();
            }
        }
        service.eventStore.recordVisit(service.clock.getDate(), location, plotContext);
    }

    /**
     * Starts a notification sync for the location. The status listener, when present, first
     * receives the public token. A missing location marks syncStatus as failed and pairs
     * GeofenceMatchCallback with StaleEventsUpdate; a present one pairs GeofenceUpdateCallback
     * with UpdateDecisionCallback, which also gets the point and forceUpdate.
     */
    public static void performDataUpdate(final GeofenceMatchService service,
                                         final Option<GeoPointWithAccuracy> location,
                                         boolean forceUpdate,
                                         TriggerType2 trigger,
                                         EntryCallback entryCallback,
                                         final Callback2 callback,
                                         Option<PlotContext> plotContext) {
        if (!service.statusListener.isEmpty()) {
            Option<String> token = service.settings.getPublicToken();
            if (!token.isEmpty()) {
                service.statusListener.get().onError(token.get());
            }
        }

        entryCallback.onError("GeofenceMatchService_performDataUpdate");
        service.notificationLookup.setCurrent(plotContext);
        if (location.isEmpty()) {
            // This is the value the get_status handler sends back.
            service.syncStatus.status = "LOCATION_UPDATE_FAILED";
            NotificationSyncer syncer = (NotificationSyncer) service.syncer;
            syncer.requestSync(
                    new GeofenceMatchCallback(service, location, entryCallback, callback),
                    new StaleEventsUpdate(syncer, trigger, plotContext),
                    plotContext
            );
        } else {
            GeoPointWithAccuracy geo = location.get();
            NotificationSyncer syncer = (NotificationSyncer) service.syncer;
            syncer.requestSync(
                    new GeofenceUpdateCallback(service, location, entryCallback, callback),
                    new UpdateDecisionCallback(syncer, trigger, plotContext, geo, forceUpdate),
                    plotContext
            );
        }
    }

    /**
     * Entry point shared by all triggers. matchRunning is set before any deferral, so requests
     * that arrive during the executorDelayMs wait are dropped too. With isLocationUpdate the run
     * goes to the executor, and its finally completes the tag and clears the plot context; without
     * it the run happens on the caller's thread. Among the trigger methods here only onDwell
     * passes isLocationUpdate true.
     */
    public void doMatchRun(
            final boolean isDwellTrigger,
            final boolean isLocationUpdate,
            final boolean forceUpdate,
            final TriggerType2 trigger,
            final EntryCallback entryCallback,
            final Callback2 callback,
            final Option<PlotContext> plotContext) {

        if (this.matchRunning) {
            return;
        }

        this.matchRunning = true;

        if (isLocationUpdate) {
            entryCallback.onError("GeofenceMatchService_doMatchRun");
            this.notificationLookup.setCurrent(plotContext);
            this.executor.onDwell(new DatabaseTask() {
                @Override
                public void execute() {
                    try {
                        doMatchRunWithoutDelay(isDwellTrigger, forceUpdate, trigger, entryCallback, callback, plotContext);
                    } finally {
                        entryCallback.onComplete("GeofenceMatchService");
                        GeofenceMatchService.this.notificationLookup.clearCurrent(plotContext);
                    }
                }
            }, this.executorDelayMs);
        } else {
            doMatchRunWithoutDelay(isDwellTrigger, forceUpdate, trigger, entryCallback, callback, plotContext);
        }
    }

    /**
     * Each early exit goes through finishMatchRun(false), which clears matchRunning and calls
     * onDone without touching the last match timestamp. isDwellTrigger skips only the interval
     * check, not the enabled or background checks.
     */
    public void doMatchRunWithoutDelay(
            final boolean isDwellTrigger,
            final boolean forceUpdate,
            final TriggerType2 trigger,
            final EntryCallback entryCallback,
            final Callback2 callback,
            final Option<PlotContext> plotContext) {

        // Runs only proceed when getServiceEnabled is true; an unset value counts as false.
        if (!this.settings.getServiceEnabled().getOrElse(false)) {
            PlotLogger.logDebug(this.context, plotContext, "GeofenceMatchService", "Not performing matches. Plot is disabled.");
            finishMatchRun(false, callback, entryCallback);
            return;
        }

        // An unset background setting counts as enabled; when it is disabled, only
        // TRIGGER_FOREGROUND runs continue.
        if (!this.settings.getBackgroundLocationEnabled().getOrElse(true) && !trigger.equals(TriggerType2.TRIGGER_FOREGROUND)) {
            PlotLogger.logDebug(this.context, plotContext, "GeofenceMatchService", "Not performing matches. Background location is not enabled.");
            finishMatchRun(false, callback, entryCallback);
            return;
        }

        if (!isDwellTrigger) {
            Option<Long> lastMatchTimestamp = this.settings.getLastMatchTimestamp();
            // Math.abs also treats a stored time in the future as too soon. For example, 3000 ms
            // since the last match is skipped normally (limit 5000) but proceeds in test mode
            // (limit 1000).
            boolean isTooSoon = !lastMatchTimestamp.isEmpty()
                    && Math.abs(lastMatchTimestamp.get() -
                    this.clock.getDate().getTime()) < (this.settings.getEmulatorTesting().getOrElse(false) ? 1000L : this.minMatchIntervalMs);

            if (isTooSoon) {
                finishMatchRun(false, callback, entryCallback);
                return;
            }
        }

        // The timestamp is stored before the location request, so a run whose location lookup
        // later fails still counts toward the interval.
        this.settings.setLastMatchTimestamp(this.clock.getDate().getTime());

        entryCallback.onError("GeofenceMatchService_doMatchRunWithoutDelay");

        this.notificationLookup.setCurrent(plotContext);

        // The consumer runs its three steps in this order, then in its finally completes the tag
        // opened above and clears the plot context, even if a step throws.
        LocationConsumer locationConsumer = new LocationConsumer() {
            @Override
            public void onLocation(Option<GeoPointWithAccuracy> location) {
                try {
                    GeofenceMatchService.storeLocationHistory(GeofenceMatchService.this, location, plotContext);
                    GeofenceMatchService.performDataUpdate(GeofenceMatchService.this, location, forceUpdate, trigger, entryCallback, callback, plotContext);
                    NotificationRefreshSender.sendNewLocation(location, GeofenceMatchService.this.context, entryCallback);
                } finally {
                    entryCallback.onComplete("GeofenceMatchService_doMatchRunWithoutDelay");
                    GeofenceMatchService.this.notificationLookup.clearCurrent(plotContext);
                }
            }
        };

        this.locationRequester.onLocationResult2(locationConsumer, plotContext);

    }

    /**
     * doUpdate is unboxed, so it must not be null. Clearing matchRunning here is what lets the
     * next doMatchRun proceed.
     */
    public void finishMatchRun(Boolean doUpdate, Callback2 callback, EntryCallback entryCallback) {
        if (doUpdate) {
            this.settings.setLastMatchTimestamp(this.clock.getDate().getTime());
        }
        this.matchRunning = false;
        callback.onDone();
    }


    // ReceiverRegistry implementation:
    @Override
    public Collection<String> getActions() {
        return Collections.singletonList("plot.internal.get_status");
    }

    /**
     * Answers plot.internal.get_status by sending an explicit broadcast to the class named in the
     * replyToClass extra, within this context's package, carrying syncStatus.status under the
     * status key; any other action is ignored.
     */
    @Override
    public void handle(Intent msg, EntryCallback callback) {
        String action = msg.getAction();
        if ("plot.internal.get_status".equals(action)) {
            String replyToClass = msg.getStringExtra("replyToClass");

            String status = this.syncStatus.status;

            Intent intent = new Intent("plot.internal.get_status_response");

            intent.setComponent(new ComponentName(this.context, replyToClass));

            intent.putExtra("status", status);

            this.context.sendBroadcast(intent);

        }
    }

    /**
     * Reports to the location receiver, marks the monitor state started, stops slcRegistrar
     * location updates, and stops monitoring with a no-op action and no plot context.
     */
    @Override
    public void onEnter(EntryCallback entryCallback) {
        this.locationReceiver.report(entryCallback);
        this.monitorState.onStart();
        this.slcRegistrar.stopLocationUpdates(entryCallback);
        this.monitor.stopMonitoring(Action.sNoOp, entryCallback, None.getInstance());
    }

    /**
     * Unlike onEnter, this only reports to the location receiver.
     */
    @Override
    public void onExit(EntryCallback entryCallback) {
        this.locationReceiver.report(entryCallback);
    }

    /**
     * Trigger attributes recorded before each run: 1 for SLC, 2 for job and start, 3 for geofence,
     * 5 for dwell.
     */
    public void onTriggerSlc(EntryCallback entryCallback, Option<PlotContext> plotContext) {
        this.metrics.startMatchTrace();
        this.metrics.putTriggerAttribute(1);
        doMatchRun(false, false, false, TriggerType2.TRIGGER_SLC, entryCallback, Callback2.NO_OP, plotContext);
    }

    /**
     * The only trigger here that passes forceUpdate true. Because isLocationUpdate is false,
     * doMatchRun runs synchronously, and clearCurrent follows once it returns.
     */
    @Override
    public void onTriggerJob(EntryCallback entryCallback, Option<PlotContext> plotContext) {
        this.metrics.startMatchTrace();
        this.metrics.putTriggerAttribute(2);
        // Perform update.
        notificationLookup.setCurrent(plotContext);
        doMatchRun(false, false, true, TriggerType2.TRIGGER_JOB, entryCallback, Callback2.NO_OP, plotContext);
        notificationLookup.clearCurrent(plotContext);
    }

    /**
     * Same as onTriggerJob, including TRIGGER_JOB and attribute 2, except that forceUpdate is
     * false.
     */
    @Override
    public void onTriggerStart(EntryCallback entryCallback, Option<PlotContext> plotContext) {
        this.metrics.startMatchTrace();
        this.metrics.putTriggerAttribute(2);
        // Perform update.
        notificationLookup.setCurrent(plotContext);
        doMatchRun(false, false, false, TriggerType2.TRIGGER_JOB, entryCallback, Callback2.NO_OP, plotContext);
        notificationLookup.clearCurrent(plotContext);
    }

    public void onTriggerGeofence(EntryCallback entryCallback, Option<PlotContext> plotContext) {
        this.metrics.startMatchTrace();
        this.metrics.putTriggerAttribute(3);
        doMatchRun(false, false, false, TriggerType2.TRIGGER_GEOFENCE, entryCallback, Callback2.NO_OP, plotContext);
    }

    /**
     * Marks the monitor state stopped and registers location updates again through registerSlc.
     */
    @Override
    public void onExitWithData(EntryCallback entryCallback, Option<PlotContext> plotContext) {
        this.monitorState.onStop();
        this.registerSlc(entryCallback, plotContext);
    }

    /**
     * isDwellTrigger true skips the interval check, and isLocationUpdate true makes doMatchRun
     * defer the run by executorDelayMs. ClearAccountTask reaches a match run through this method
     * after account clearing.
     */
    @Override
    public void onDwell(EntryCallback entryCallback, Option plotContext) {
        Callback2 callback = Callback2.NO_OP;
        this.metrics.startMatchTrace();
        this.metrics.putTriggerAttribute(5);
        this.monitorState.onStop();
        doMatchRun(true, true, false, TriggerType2.TRIGGER_ACTION, entryCallback, callback, plotContext);
    }

    /**
     * An unset distance trigger falls back to 100000; updates start only when background location
     * is enabled or unset.
     */
    public void registerSlc(EntryCallback entryCallback, Option<PlotContext> plotContext) {
        int slcThreshold = this.settings.getNotificationsDistanceTrigger().getOrElse(100000);

        if (this.settings.getBackgroundLocationEnabled().getOrElse(true)) {
            this.slcRegistrar.startLocationUpdates(slcThreshold, entryCallback);
        } else {
            PlotLogger.logDebug(this.context, plotContext, "GeofenceMatchService", "Not registering slc. Background location is not enabled.");
        }

    }

    /**
     * Clears the account. The sync step runs only if no sync has happened yet (lastSyncTime -1) or
     * minSyncIntervalMs has passed; the local wipe below runs synchronously either way.
     * resultCallback wraps clearAccountCallback, whose onResult schedules ClearAccountTask and,
     * through it, a later dwell run.
     */
    @Override
    public void onEvent(EntryCallback entryCallback, Option<PlotContext> plotContext) {
        ClearAccountCallback clearAccountCallback = new ClearAccountCallback(this, entryCallback);
        NotificationSyncer syncer = (NotificationSyncer) this.syncer;
        entryCallback.onError("BasicNotificationService_clearAccount");
        TriggerType2 trigger = TriggerType2.TRIGGER_ACTION;
        AccountClearingCallback resultCallback = new AccountClearingCallback(clearAccountCallback, entryCallback);
        long now = syncer.clock.getTimeMillis();
        boolean shouldClear;
        // The check and the update of lastSyncTime share syncer.lock, so two concurrent calls
        // cannot both pass. For example, with lastSyncTime 100000 and minSyncIntervalMs 60000, a
        // now of 150000 fails because 160000 is not below it, and resultCallback gets false.
        synchronized (syncer.lock) {
            shouldClear = syncer.lastSyncTime == -1L || syncer.lastSyncTime + syncer.minSyncIntervalMs < now;
            if (shouldClear) {
                syncer.lastSyncTime = now;
            }
        }
        if (shouldClear) {
            ResetTimestampCallback eventsCallback = new ResetTimestampCallback(syncer, resultCallback);
            Set<Event> events = syncer.store.getEvents();
            // With no stored events the callback gets true at once; otherwise eventsCallback is
            // handed to sendEventsAndSync along with the events.
            if (events.isEmpty()) {
                eventsCallback.onResult(true, plotContext);
            } else {
                NotificationSyncer.sendEventsAndSync(syncer, events, null, null, null, trigger, eventsCallback, plotContext);
            }
        } else {
            resultCallback.onResult(false, plotContext);
        }
        // The event store is flushed whether or not the sync step ran above.
        syncer.store.flush();
        this.notificationsManager.settings.clearAll();
        CommonMatchingService2 handler = (CommonMatchingService2) ((GeofenceMatcher) this.matcher).executor;
        SQLiteDatabase openedDatabase = ((NotificationOpenedStore) handler.viewedStore).databaseHelper.getDatabase();
        // Each table delete is guarded on its own, so a failure in one still lets the remaining
        // clearing steps run.
        try {
            openedDatabase.delete("notifications_opened", null, null);
        } catch (Exception e) {
            e.getMessage();
        }
        ((NotificationCanceller) handler.notificationPresenter).notificationManager.cancelAll();
        SQLiteDatabase cooldownDatabase = ((CooldownStore) handler.cooldownStore).databaseHelper.getDatabase();
        try {
            cooldownDatabase.delete("cooldown", null, null);
        } catch (Exception e) {
            e.getMessage();
        }
        ((NotificationStateDao) handler.dwellingStore).clearAll();
        this.locationReceiver.report(entryCallback);
        this.settings.clearLocationTimestamp();
        this.settings.resetOnboarding();
        this.settings.clearLastMatchTimestamp();
        this.settings.clearNotificationsTimestamp();
        this.settings.clearBeaconNotificationVersion();
        this.settings.setNotificationsForceUpdate(true);
        // Clearing and then storing 0 lets the next non-dwell run pass the interval check, since
        // |0 - now| is far above 5000.
        this.settings.setLastMatchTimestamp(0);
    }
}
