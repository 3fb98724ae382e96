/*
 * Connects lifecycle events, settings and beacon scan results to campaign matching. Enter, exit
 * and event callbacks stop all beacon monitoring, while trigger-start and exit-with-data rebuild
 * the monitored UUID set from settings through updateMonitoring. onTrigger takes the entered and
 * exited beacons and requests a location. The whole beacon match run happens inside the location
 * callback: a query or cache lookup, sorting notifications into entered, dwelling and exit
 * candidates, saving the entered ids, and offering notifications. The current context in
 * notificationLookup is set before this work and cleared after it, and each callback.onError tag
 * is closed by an onComplete with the same tag inside the location callback.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.Context;

import com.google.firebase.perf.FirebasePerformance;
import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.internal.beacon.PerformanceTracker;
import com.calravik.retail.android.internal.broadcast.ContextualPageMarker;
import com.calravik.retail.android.internal.broadcast.ContextualPageService;
import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.broadcast.NotificationRefreshSender;
import com.calravik.retail.android.internal.broadcast.NotificationStatusRecorder;
import com.calravik.retail.android.internal.broadcast.ReceiverMarker;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.ListHolder;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.database.NotificationStateDao;
import com.calravik.retail.android.internal.events.EventListener;
import com.calravik.retail.android.internal.helpers.ExpiringValue;
import com.calravik.retail.android.internal.helpers.NotificationUtils;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.monitor.BeaconMonitorCallback;
import com.calravik.retail.android.internal.monitor.LocationConsumer;
import com.calravik.retail.android.internal.monitor.LocationRequester;
import com.calravik.retail.android.internal.monitor.MonitorCallbackListener;
import com.calravik.retail.android.internal.monitor.ScanCallbacks;
import com.calravik.retail.android.internal.model.Beacon2;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.model.NotificationResult;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Starts and stops beacon monitoring and matches beacon triggers against campaigns.
 */
public final class BeaconService2 implements EventListener, ScanCallbacks, MonitorCallbackListener, Observer {

    /**
     * Empty when beacon monitoring is unavailable; stopMonitoring and updateMonitoring check
     * isEmpty first and then do nothing.
     */
    public final Option<BeaconMonitorCallback> beaconMonitor;
    public final Settings settings;
    public final ReceiverMarker receiverMarker;
    public final LocationRequester locationRequester;
    public final Context context;
    public final NotificationLookup notificationLookup;
    public final ContextualPageMarker contextualPageMarker;

    public BeaconService2(Option<BeaconMonitorCallback> beaconMonitor,
                          Settings settings,
                          ReceiverMarker receiverMarker,
                          LocationRequester locationRequester,
                          Context context,
                          final NotificationLookup notificationLookup,
                          final ContextualPageMarker contextualPageMarker) {
        this.beaconMonitor = beaconMonitor;
        this.settings = settings;
        this.receiverMarker = receiverMarker;
        this.locationRequester = locationRequester;
        this.context = context;
        this.notificationLookup = notificationLookup;
        this.contextualPageMarker = contextualPageMarker;
    }

    @Override
    public void onEnter(EntryCallback callback) {
        stopMonitoring(callback);
    }

    @Override
    public void onDwell(EntryCallback callback, Option plotContextOption) {
    }

    @Override
    public void onExit(EntryCallback callback) {
        stopMonitoring(callback);
    }

    /**
     * Returns without logging when there is no monitor; otherwise it stops every monitored beacon
     * region and passes callback on to the monitor.
     */
    public void stopMonitoring(final EntryCallback callback) {
        if (beaconMonitor.isEmpty()) {
            return;
        }
        PlotLogger.logDebug(context, None.getInstance(),
                "BeaconService", "stopping beacons monitoring");
        beaconMonitor.get().stopAllMonitoring(callback);
    }

    @Override
    public void onEvent(EntryCallback callback, Option<PlotContext> plotContextOption) {
        stopMonitoring(callback);
    }

    /**
     * Runs its checks in this order: monitor present, service enabled, background location
     * enabled. The first check that fails returns without touching monitoring. Past the checks, an
     * empty UUID list stops monitoring and a non-empty one is parsed and handed to
     * updateMonitoredRegions.
     */
    public void updateMonitoring(EntryCallback callback, Option<PlotContext> plotContextOption) {
        if (beaconMonitor.isEmpty()) {
            return;
        }

        // getOrElse(true) treats an unset setting as enabled, so only an explicit false blocks
        // monitoring; the same default applies to background location below.
        if (!settings.getServiceEnabled().getOrElse(true)) {
            PlotLogger.logDebug(context, None.getInstance(),
                    "BeaconService", "Not performing beacon monitoring. Because Plot is disabled.");
            return;
        }

        if (!settings.getBackgroundLocationEnabled().getOrElse(true)) {
            PlotLogger.logDebug(context, plotContextOption,
                    "BeaconService", "Not performing beacon monitoring. Background location is not enabled.");
            return;
        }

        Collection<String> uuids = settings.getBeaconUuids();

        if (uuids.isEmpty()) {
            PlotLogger.logDebug(context, plotContextOption,
                    "BeaconService", "stop monitoring beacons");
            stopMonitoring(callback);
        } else {
            PlotLogger.logDebug(context, plotContextOption,
                    "BeaconService", "monitoring beacon UUIDs: %s", uuids);
            // A HashSet drops duplicates, so the same UUID written with and without dashes ends up
            // as one entry and is monitored once.
            Set<UUID> formattedUuids = new HashSet<>(uuids.size());
            for (String uuid : uuids) {
                // strip any dashes and re-insert them at the canonical UUID positions
                String compactUuid = uuid.replace("-", "");
                // Dashes may sit anywhere in the input, e.g. "0123-456789abcdef0123456789abcdef"
                // becomes "01234567-89ab-cdef-0123-456789abcdef". A tag with a wrong length or
                // that is not a valid UUID is logged and skipped, so the other UUIDs are still
                // monitored.
                try {
                    // UUID.fromString also throws IllegalArgumentException on bad hex, so this
                    // explicit throw lets both kinds of failure share the one catch below.
                    if (compactUuid.length() != 32) {
                        throw new IllegalArgumentException("Length must be 32");
                    }
                    formattedUuids.add(UUID.fromString(compactUuid.substring(0, 8) + "-" + compactUuid.substring(8, 12)
                            + "-" + compactUuid.substring(12, 16) + "-" + compactUuid.substring(16, 20) + "-"
                            + compactUuid.substring(20, 32)));
                } catch (IllegalArgumentException e) {
                    PlotLogger.logDebug(context, plotContextOption,
                            "BeaconService", "skipping invalid beacon UUID: %s", uuid);
                }
            }
            // Even if every UUID was skipped, an empty set is still passed to the monitor.
            beaconMonitor.get().updateMonitoredRegions(formattedUuids, callback, plotContextOption);
        }
    }

    @Override
    public void onTriggerStart(EntryCallback callback,
                               final Option<PlotContext> plotContextOption) {
        // The context is marked current only while updateMonitoring runs. Early returns inside it
        // return normally, so clearCurrent still runs after them.
        notificationLookup.setCurrent(plotContextOption);

        updateMonitoring(callback, plotContextOption);

        notificationLookup.clearCurrent(plotContextOption);
    }

    @Override
    public void onExitWithData(EntryCallback callback,
                               Option<PlotContext> plotContextOption) {
        // Unlike onTriggerStart, this refreshes monitoring without setting a current context in
        // notificationLookup.
        updateMonitoring(callback, plotContextOption);
    }

    @Override
    public void onTriggerJob(EntryCallback callback, Option plotContextOption) {
    }

    public void onTrigger(final Collection<Beacon2> added, final Collection<Beacon2> removed, final EntryCallback callback) {
        // An unset service-enabled setting counts as enabled here too, so only an explicit false
        // skips the match run.
        if (!settings.getServiceEnabled().getOrElse(true)) {
            PlotLogger.logDebug(context, None.getInstance(),
                    "BeaconService", "There was an external trigger but Plot is disabled.");
            return;
        }
        // Looks up the context for this beacon trigger. It is then passed to every log call and to
        // the match run, so all of them refer to the same trigger.
        final Option<PlotContext> triggerOption = notificationLookup.findByTrigger(TriggerType2.TRIGGER_BEACON, BeaconService2.class);
        PlotLogger.logDebug(context, triggerOption, "BeaconService",
                "New beacon triggers. Entered: %s, Exited %s", added.toString(), removed.toString());

        // With no location requester, no matching takes place and only the context is cleared at
        // the end.
        if (locationRequester != null) {
            // Opens the "BeaconService" tag. The onComplete at the end of the location callback
            // closes it, so that callback must run for the tag to close.
            callback.onError("BeaconService");
            // Marked current before the asynchronous request. It is cleared right after the
            // request call at the end of onTrigger, and again when the location callback finishes.
            notificationLookup.setCurrent(triggerOption);
            locationRequester.onLocationResult2(new LocationConsumer() {
                @Override
                public void onLocation(Option<GeoPointWithAccuracy> locationOption) {
                    // A known location clears the cached beacon page and sends the new location
                    // on. A missing location is only logged, and matching still goes ahead using
                    // the stored entered and dwelling state.
                    if (locationOption.isDefined()) {
                        ((ContextualPageService) contextualPageMarker).clearCachedPage(RegionType.BEACON);
                        PlotLogger.logDebug(context, triggerOption,
                                "BeaconService", "Received location for beacon matching: %s",
                                locationOption.get().toString());
                        NotificationRefreshSender.sendNewLocation(locationOption,
                                context, callback);
                    } else {
                        PlotLogger.logDebug(context, triggerOption,
                                "BeaconService", "Location is not available");
                    }
                    PlotLogger.logDebug(context, triggerOption,
                            "BeaconService", "Checking beacon matches");

                    // receiverMarker must be a TriggerMatcher, otherwise this cast throws inside
                    // the location callback.
                    TriggerMatcher matching = (TriggerMatcher) receiverMarker;
                    // The enabled check avoids boxing the counts when debug logging is off.
                    if (PlotLogger.enabled) {
                        PlotLogger.logDebug(matching.context, triggerOption, "TriggerMatcher",
                                "Found %d beacons entered, %d exited", Integer.valueOf(added.size()),
                                Integer.valueOf(removed.size()));
                    }
                    // The same reporter is read again for each metric and for the stop below, so
                    // the trace started here is the one that collects the query time and the offer
                    // count. Every tracker call is wrapped in a catch that drops any exception, so
                    // tracing never stops the match run.
                    PerformanceTracker runTracker = matching.reporter;
                    try {
                        if (runTracker.enabled) {
                            (runTracker.trace = FirebasePerformance.getInstance().newTrace("beacon_match_run_trace")).start();
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    ((NotificationStatusRecorder) matching.eventStore).clearLatestMatchRun(RegionType.BEACON);
                    // Entered ids and dwelling ids are read before the query. Their union decides
                    // which query shape is used, and each set is checked on its own later to
                    // decide exit candidates.
                    Set<String> insideIds = ((NotificationStateDao) matching.locationSettings).getEnteredIds(RegionType.BEACON);
                    Set<String> pendingIds = ((NotificationStateDao) matching.locationSettings).getDwellingIds(null, RegionType.BEACON);
                    HashSet<String> knownIds = new HashSet<>();
                    knownIds.addAll(insideIds);
                    knownIds.addAll(pendingIds);
                    PlotLogger.logDebug(matching.context, triggerOption, "TriggerMatcher",
                            "Checking for beacon matches.");
                    // The timer covers both the cache path and the query path up to the
                    // find_nearest_query_ms metric.
                    long startTime = System.currentTimeMillis();
                    NotificationStore store = matching.geofenceStore;
                    CommonMatchingService2 common = (CommonMatchingService2) matching.notifier;
                    // Opens the "CommonMatchingService" tag; both branches below close it with
                    // onComplete after sending the nearest notifications.
                    callback.onError("CommonMatchingService");
                    ListHolder result;
                    // The cache is keyed on the entered beacons only (see where the key is set
                    // below), so it is only read and written when no beacons were exited.
                    if (removed.isEmpty() && store.beaconSlot.matches(added)) {
                        // the previous query was run for the same beacons, reuse its result
                        result = store.beaconSlot.value;
                        // secondary holds status updates, and each one is reported only if the
                        // recorder's shouldHandle accepts its notification. primary holds the
                        // notifications that are sent as the nearest ones and then classified
                        // below.
                        List<NotificationResult> updates = result.secondary;
                        List<Notification2> notifications = result.primary;
                        NotificationStatusRecorder recorder = (NotificationStatusRecorder) common.filter;
                        for (NotificationResult update : updates) {
                            if (recorder.shouldHandle(update.notification)) {
                                recorder.reportNotification(update.notification, update.reason.message, null);
                            }
                        }
                        NotificationRefreshSender.sendNearestNotifications(notifications, common.context, callback);
                        callback.onComplete("CommonMatchingService");
                    } else {
                        // When debugEnabled is unset, it is treated as off.
                        boolean debugEnabled = common.config.getDebugEnabled().getOrElse(Boolean.FALSE);
                        // One local-time value fills both timestamp placeholders, so the campaign
                        // start and end checks compare against the same instant.
                        String now = String.valueOf(store.clock.getLocalTimeMillis());
                        Collection<Beacon2> beacons;
                        // With nothing entered and nothing exited the beacon set is empty.
                        // Otherwise it is the union of both: for example, 2 entered and 1 exited
                        // give capacity 3, and a beacon found in both lists is stored once.
                        if (added.isEmpty() && removed.isEmpty()) {
                            beacons = Collections.emptySet();
                        } else {
                            int size = added.size();
                            int capacity = removed.size() + size;
                            beacons = new HashSet<>(capacity);
                            beacons.addAll(added);
                            beacons.addAll(removed);
                        }
                        // With no known ids, only the first SELECT is used. Otherwise a UNION ALL
                        // part is added that takes polygon coordinates in place of the
                        // notification's own when present. The four selection arguments are, in
                        // order, the offered flag "1", the start and end timestamps, and the row
                        // limit "200", which match the placeholders of the first SELECT.
                        result = store.queryNotifications(store.buildRegionQuery(knownIds.isEmpty()
                                ? "SELECT * FROM ( SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, 1 is_inside, 0 distance, %s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM notification n JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid WHERE %s (((offered = 0) OR (offered is NULL) OR (offered = ?)) AND (((? >= c.campaign_start_timestamp) OR (c.campaign_start_timestamp IS NULL)) AND ((? <= c.campaign_end_timestamp) OR (c.campaign_end_timestamp IS NULL))))) LIMIT ?) "
                                : "SELECT * FROM ( SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, 1 is_inside, 0 distance, %s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM notification n JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid WHERE %s (((offered = 0) OR (offered is NULL) OR (offered = ?)) AND (((? >= c.campaign_start_timestamp) OR (c.campaign_start_timestamp IS NULL)) AND ((? <= c.campaign_end_timestamp) OR (c.campaign_end_timestamp IS NULL))))) LIMIT ?) UNION ALL SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, CASE WHEN ((? BETWEEN (latitude - match_range_lat) AND (latitude + match_range_lat)) AND (? between (longitude - match_range_long) AND (longitude + match_range_long))) THEN 1 ELSE 0 END is_inside, ((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) distance, %s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM (SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, offered,beacon_uuid, campaignid, is_polygon, is_external_region FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid WHERE %s",
                                RegionType.BEACON, knownIds, beacons), new String[]{String.valueOf(1), now, now, String.valueOf(200)}, 200,
                                debugEnabled);
                        ExpiringValue cache = store.beaconSlot;
                        // The cache is written only when nothing was exited, which matches the
                        // read condition above; the timestamp records when this result was stored.
                        if (removed.isEmpty()) {
                            cache.timestamp = System.currentTimeMillis();
                            cache.argKey = added;
                            cache.value = result;
                        }
                        List<NotificationResult> updates = result.secondary;
                        List<Notification2> notifications = result.primary;
                        NotificationStatusRecorder recorder = (NotificationStatusRecorder) common.filter;
                        for (NotificationResult update : updates) {
                            if (recorder.shouldHandle(update.notification)) {
                                recorder.reportNotification(update.notification, update.reason.message, null);
                            }
                        }
                        NotificationRefreshSender.sendNearestNotifications(notifications, common.context, callback);
                        callback.onComplete("CommonMatchingService");
                    }
                    // result comes from either branch, so a cached result is classified exactly
                    // like a fresh query result.
                    Collection<Notification2> matched = result.primary;
                    PerformanceTracker queryTracker = matching.reporter;
                    long queryTime = System.currentTimeMillis() - startTime;
                    try {
                        if (queryTracker.enabled) {
                            queryTracker.trace.putMetric("find_nearest_query_ms", queryTime);
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    // toOffer collects notifications to offer now, insideNow the regions currently
                    // entered, pending the dwelling ones still waiting, and exitCandidates those
                    // that may fire on exit.
                    HashSet<Notification2> toOffer = new HashSet<>();
                    HashSet<Notification2> insideNow = new HashSet<>();
                    HashSet<Notification2> pending = new HashSet<>();
                    HashSet<Notification2> exitCandidates = new HashSet<>();
                    // A notification on an entered beacon is either contextual, and handed to the
                    // page service, or split by partitionNotification. On an exited beacon it
                    // becomes an exit candidate if it triggers on exit and was inside, or does not
                    // trigger on exit and was dwelling. Otherwise any notification still in the
                    // stored inside or dwelling ids is a candidate. Every matched notification
                    // then gets evaluateGeofenceEvent, whichever case applied.
                    for (Notification2 notification : matched) {
                        boolean isEntered = matching.matchesTrigger(notification, added, TriggerType.ENTER);
                        if (isEntered) {
                            if (notification.contextual) {
                                ((ContextualPageService) matching.clock).handleTrigger(notification, triggerOption);
                            } else {
                                NotificationUtils.partitionNotification(notification, toOffer, insideNow, pending);
                            }
                        } else if (matching.matchesTrigger(notification, removed, TriggerType.EXIT)) {
                            if (notification.triggerOnExit && insideIds.contains(notification.getUniqueId())) {
                                exitCandidates.add(notification);
                            } else if (!notification.triggerOnExit && pendingIds.contains(notification.getUniqueId())) {
                                exitCandidates.add(notification);
                            }
                        } else if (insideIds.contains(notification.getUniqueId())
                                || pendingIds.contains(notification.getUniqueId())) {
                            exitCandidates.add(notification);
                        }
                        ((NotificationStatusRecorder) matching.eventStore).evaluateGeofenceEvent(notification, isEntered,
                                !notification.triggerOnExit, true, null, RegionType.BEACON);
                    }
                    // The entered ids are read again after the loop, and those no longer in
                    // insideNow count as left. For example, stored {a, b} with insideNow {a} gives
                    // leftIds {b} and currentIds {a}.
                    Set<String> previousIds = ((NotificationStateDao) matching.locationSettings).getEnteredIds(RegionType.BEACON);
                    HashSet<String> leftIds = new HashSet<>(previousIds);
                    HashSet<String> currentIds = new HashSet<>();
                    for (Notification2 notification : insideNow) {
                        leftIds.remove(notification.getUniqueId());
                        currentIds.add(notification.getUniqueId());
                        notification.getUniqueId();
                    }
                    // An exit is offered only when a left id matches a candidate that triggers on
                    // exit. In the example, candidate b with triggerOnExit set is offered.
                    ArrayList<Notification2> exitOffers = new ArrayList<>();
                    for (String id : leftIds) {
                        for (Notification2 notification : exitCandidates) {
                            if (notification.getUniqueId().equals(id) && notification.triggerOnExit) {
                                exitOffers.add(notification);
                            }
                        }
                    }
                    ((NotificationStateDao) matching.locationSettings).saveEntered(currentIds, RegionType.BEACON);
                    // Exit offers and dwelling notifications that pass filterDwelling join the
                    // entered offers. Anything filterHasToLeave returns is then taken out of the
                    // whole set.
                    toOffer.addAll(exitOffers);
                    toOffer.addAll(((CommonMatchingService2) matching.notifier).filterDwelling(pending, RegionType.BEACON));
                    toOffer.removeAll(((NotificationStateDao) matching.locationSettings).filterHasToLeave(toOffer, RegionType.BEACON));
                    // A non-empty set is sorted and handed to handleMatches. An empty set records
                    // zero offers and marks the match run complete.
                    if (!toOffer.isEmpty()) {
                        List<Notification2> offers = NotificationUtils.sortNotifications(toOffer);
                        if (PlotLogger.enabled) {
                            PlotLogger.logDebug(matching.context, triggerOption, "TriggerMatcher",
                                    "Offering %s beacon notifications", Integer.valueOf(offers.size()));
                        }
                        PerformanceTracker offerTracker = matching.reporter;
                        int size = offers.size();
                        try {
                            if (offerTracker.enabled) {
                                offerTracker.trace.putMetric("notifications_offered_per_matchrun", size);
                            }
                        } catch (Exception e) {
                            e.getMessage();
                        }
                        ((CommonMatchingService2) matching.notifier).handleMatches(offers, callback, triggerOption);
                    } else {
                        PerformanceTracker offerTracker = matching.reporter;
                        try {
                            if (offerTracker.enabled) {
                                offerTracker.trace.putMetric("notifications_offered_per_matchrun", 0);
                            }
                        } catch (Exception e) {
                            e.getMessage();
                        }
                        ((NotificationStatusRecorder) matching.eventStore).completeMatchRun(RegionType.BEACON);
                    }
                    // Stops the trace started at the beginning of the run, after all of its
                    // metrics have been recorded.
                    PerformanceTracker stopTracker = matching.reporter;
                    try {
                        if (stopTracker.enabled) {
                            stopTracker.trace.stop();
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    // Closes the "BeaconService" tag opened before the location request and clears
                    // the context set for this trigger.
                    callback.onComplete("BeaconService");
                    notificationLookup.clearCurrent(triggerOption);
                }
            }, triggerOption);
        }
        // Runs right after the location request is issued, whether or not a requester exists.
        notificationLookup.clearCurrent(triggerOption);
    }
}
