/*
 * Responds to the external-region-trigger broadcast by offering notifications whose stored payload
 * matches the trigger's entries. Candidate notifications live in the BeaconMatcher's
 * pendingMatches list, and their load time lives in lastMatchTime; matchLocation and
 * matchFromDatabase fill both, and onEvent clears both. handle offers straight from that list when
 * it was loaded within the last minute. Otherwise it asks the LocationRequester for a location and
 * hands it an ExternalRegionListener. offerMatchedNotifications filters the list by trigger type
 * and payload, adds the dwelling-filtered ones, applies the trigger's properties and passes the
 * deduplicated result to the matching service.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.internal.broadcast.ContextualPageMarker;
import com.calravik.retail.android.internal.broadcast.ContextualPageService;
import com.calravik.retail.android.internal.broadcast.NotificationsLoadedHandler;
import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.broadcast.NotificationRefreshSender;
import com.calravik.retail.android.internal.broadcast.NotificationsLoadedHandler;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.ListHolder;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Filter;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.database.NotificationStateDao;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.events.EventListener;
import com.calravik.retail.android.internal.helpers.BroadcastLockFactory;
import com.calravik.retail.android.internal.helpers.Formatting;
import com.calravik.retail.android.internal.helpers.Holder;
import com.calravik.retail.android.internal.helpers.NotificationUtils;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.TriggerSet;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.monitor.LocationRequester;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registered for a single broadcast action, the one returned by getActions. Of the event
 * callbacks, only onEvent does any work.
 */
public final class ExternalRegionHandler implements ReceiverRegistry, EventListener {
    /**
     * Every method that reads this field casts it to BeaconMatcher, and casts its source to
     * NotificationStateDao, so both concrete types are required at runtime.
     */
    public final MatchSink state;
    public final NotificationLookup offerer;
    public final Holder regionStore;
    public final LocationRequester executor;
    public final ContextualPageMarker sessionStore;
    public final Clock clock;
    public final Context context;
    public final Settings settings;

    /**
     * Clock time in milliseconds of the last load into pendingMatches. It is None when nothing has
     * been loaded yet or after onEvent reset it; isRecentlyChecked compares against it.
     */
    public Option<Long> lastMatchTime = None.getInstance();

    public ExternalRegionHandler(Clock clock,
                                 Holder regionStore,
                                 MatchSink matchSink,
                                 NotificationLookup offerer,
                                 LocationRequester executor,
                                 ContextualPageMarker sessionState,
                                 Settings settings,
                                 Context context) {
        this.clock = clock;
        this.regionStore = regionStore;
        this.state = matchSink;
        this.offerer = offerer;
        this.executor = executor;
        this.sessionStore = sessionState;
        this.settings = settings;
        this.context = context;
    }

    /**
     * Tells whether pendingMatches was loaded within 60000 ms (strict) or 900000 ms (not strict)
     * of now. Math.abs makes a clock that moved backwards count as recent too. Example: loaded at
     * 1000000 and now 1045000 gives a gap of 45000, which is recent under both spans; now 1300000
     * gives 300000, which is recent only for the non-strict check.
     */
    public final boolean isRecentlyChecked(boolean stricterCheck) {
        if (this.lastMatchTime.isEmpty()) {
            return false; // Haven't checked
        } else {
            long lastCheckTime = this.lastMatchTime.get();
            long currentTime = this.clock.getDate().getTime();
            long span = stricterCheck ? 60000L : 900000L;
            return Math.abs(lastCheckTime - currentTime) < span;
        }
    }

    @Override
    public final Collection<String> getActions() {
        // handle compares the intent action against this same string, so the two must change
        // together.
        return Collections.singletonList("com.calravik.internal.external-region-trigger");
    }

    /**
     * Enter, exit, exit-with-data and dwell callbacks leave the cached matches and timestamp
     * untouched.
     */
    @Override
    public final void onEnter(EntryCallback context) {

    }

    @Override
    public final void onExit(EntryCallback context) {

    }

    @Override
    public final void onExitWithData(EntryCallback context, Option<PlotContext> plotContext) {

    }

    @Override
    public final void onDwell(EntryCallback context, Option plotContext) {

    }

    /**
     * Drops the cached matches and their timestamp. The next trigger then fails isRecentlyChecked
     * and requests a new location before offering anything.
     */
    @Override
    public final void onEvent(EntryCallback context, Option<PlotContext> plotContext) {
        ((BeaconMatcher) state).pendingMatches = Collections.emptyList();
        lastMatchTime = None.getInstance();
    }

    @Override
    public final void handle(Intent intent, EntryCallback context) {
        String action = intent.getAction();

        if ("com.calravik.internal.external-region-trigger".equals(action)) {
            // The trigger type, entries and properties used below all come from this serialized
            // extra.
            TriggerSet triggerSet = (TriggerSet) intent.getSerializableExtra("request");

            // An unset service setting counts as enabled. Only an explicit false skips matching,
            // and in that case just a debug line is logged.
            if (!settings.getServiceEnabled().getOrElse(Boolean.TRUE)) {
                PlotLogger.logDebug(this.context, None.<PlotContext>getInstance(), "ExternalRegion", "There was an external trigger but Plot is disabled.");
            }

            else {
                // The plot context found for the external-region trigger is used for every log
                // line below. It is also handed to setCurrent, clearCurrent and the location
                // listener.
                Option<PlotContext> contextualPageSession = offerer.findByTrigger(TriggerType2.TRIGGER_EXTERNAL_REGION, ExternalRegionHandler.class);

                // The entries are only formatted when debug logging is on, so the string building
                // costs nothing otherwise.
                if (PlotLogger.enabled) {
                    Object[] args = new Object[2];
                    args[0] = triggerSet.triggerType;
                    List entries = Collections.unmodifiableList(triggerSet.entries);
                    String formattedEntries;
                    if (entries == null) {
                        formattedEntries = "(null)";
                    } else {
                        // Builds a bracketed list with Formatting.formatMap for each entry,
                        // separated by a bare comma. Two entries come out as [first,second].
                        StringBuilder builder = new StringBuilder();
                        builder.append('[');
                        boolean first = true;
                        for (Map entry : (Collection<Map>) entries) {
                            if (first) {
                                first = false;
                            } else {
                                builder.append(",");
                            }
                            builder.append(Formatting.formatMap(entry));
                        }
                        formattedEntries = builder.append(']').toString();
                    }
                    args[1] = formattedEntries;
                    PlotLogger.logDebug(this.context, contextualPageSession, "ExternalRegion", "Checking external regions for %s: %s", args);
                }

                boolean recentlyChecked = isRecentlyChecked(true);

                // Use the cached matches when they were loaded in the past minute,
                // otherwise request a location first.
                if(recentlyChecked){
                    offerMatchedNotifications(triggerSet, context, contextualPageSession);
                }else{
                    // On the stale path, the ExternalRegion label is reported through the
                    // callback's onError, and this plot context is made current before the
                    // location request. The listener is given the trigger set, the callback and
                    // the plot context.
                    context.onError("ExternalRegion");
                    offerer.setCurrent(contextualPageSession);
                    executor.onLocationResult2(new ExternalRegionListener(this, triggerSet, context, contextualPageSession), contextualPageSession);
                }

                // Runs after either branch, so the context is also cleared after the cached path,
                // which never called setCurrent.
                offerer.clearCurrent(contextualPageSession);
            }
        }
    }

    /**
     * Offers what the cached pendingMatches yield for this trigger, after clearing the cached
     * EXTERNAL contextual page. For ENTER, contextual notifications go straight to the contextual
     * page service, and the rest are sorted by partitionNotification. For EXIT, a notification is
     * kept only if it fires on exit or its id is still dwelling. Any other trigger type adds
     * nothing in the loop.
     */
    public final void offerMatchedNotifications(TriggerSet triggerSet, EntryCallback context, Option<PlotContext> plotContext) {
        RegionType regionType = RegionType.EXTERNAL;
        ((ContextualPageService) sessionStore).clearCachedPage(regionType);

        List entries = Collections.unmodifiableList(triggerSet.entries);
        TriggerType eventType = triggerSet.triggerType;
        Map<String, String> properties = triggerSet.properties;
        BeaconMatcher matcher = (BeaconMatcher) state;
        NotificationStateDao stateDao = (NotificationStateDao) matcher.source;
        // Ids still dwelling at the current time. An EXIT for a notification without triggerOnExit
        // fires only when its id is in this set.
        Set<String> insideIds = stateDao.getDwellingIds(stateDao.clock.getDate(), regionType);
        ArrayList<Notification2> matches = new ArrayList<>();
        HashSet<Notification2> seen = new HashSet<>();
        HashSet<Notification2> pending = new HashSet<>();
        // Both branches also require hasMatchingPayload against the trigger's entries, so a
        // notification whose payload matches none of them is skipped whatever the trigger type.
        for (Notification2 notification : matcher.pendingMatches) {
            if (TriggerType.ENTER.equals(eventType) && matcher.hasMatchingPayload(notification, entries)) {
                if (notification.contextual) {
                    ((ContextualPageService) matcher.contextualPageMarker).handleTrigger(notification, plotContext);
                    continue;
                }
                // Non-contextual ENTER matches are split among matches, seen and pending. Only
                // pending is passed on to the dwelling filter below.
                NotificationUtils.partitionNotification(notification, matches, seen, pending);
                continue;
            }
            if (TriggerType.EXIT.equals(eventType) && matcher.hasMatchingPayload(notification, entries)
                    && (notification.triggerOnExit || insideIds.contains(notification.getUniqueId()))) {
                matches.add(notification);
            }
        }
        // Notifications from pending that pass filterDwelling for EXTERNAL join the direct matches
        // before the empty check.
        matches.addAll(((CommonMatchingService2) matcher.serviceMarker).filterDwelling(pending, RegionType.EXTERNAL));
        if (!matches.isEmpty()) {
            // Matches go through a HashSet and removeDuplicates, so a notification reached twice
            // is offered once, and the logged count is the deduplicated size.
            List<Notification2> offered = new ArrayList<>(NotificationUtils.removeDuplicates(new HashSet<>(matches)));
            if (PlotLogger.enabled) {
                PlotLogger.logDebug(matcher.context, plotContext, "ExternalRegionMatching",
                        "Offering %s external notifications", Integer.valueOf(offered.size()));
            }
            // With empty trigger properties, the existing attributes (match payload) of the
            // notifications are left as they are.
            if (!properties.isEmpty()) {
                // This loop walks matches rather than offered. It overwrites attributes only on
                // notifications whose payload matches the entries, and each of them is assigned
                // the same properties map.
                for (Notification2 notification : matches) {
                    if (matcher.hasMatchingPayload(notification, entries)) {
                        notification.attributes = properties;
                    }
                }
            }
            ((CommonMatchingService2) matcher.serviceMarker).handleMatches(offered, context, plotContext);
        } else {
            // handleMatches is not called when neither the loop nor the dwelling filter produced a
            // match.
            PlotLogger.logDebug(matcher.context, plotContext, "ExternalRegionMatching",
                    "No external notifications match");
        }
    }

    /**
     * Loads external-region notifications around the given location into pendingMatches, then
     * stamps lastMatchTime, which makes the strict isRecentlyChecked true for the next minute. Ids
     * already entered or dwelling are gathered into knownIds and passed to the store together with
     * the location.
     */
    public static void matchLocation(ExternalRegionHandler cmp, GeoPointWithAccuracy loc){
        BeaconMatcher matcher = (BeaconMatcher) cmp.state;
        RegionType regionType = RegionType.EXTERNAL;
        Set<String> triggeredIds = ((NotificationStateDao) matcher.source).getEnteredIds(regionType);
        // A null date is passed here, whereas offerMatchedNotifications passes the current date.
        Set<String> dwellingIds = ((NotificationStateDao) matcher.source).getDwellingIds(null, regionType);
        Set<String> knownIds = new HashSet<>();
        knownIds.addAll(triggeredIds);
        knownIds.addAll(dwellingIds);
        EntryCallback task = ((BroadcastLockFactory) matcher.sink).newLock("ExternalRegionMatching");
        Filter filter = matcher.filter;
        Context context = matcher.context;
        BroadcastLockFactory.BroadcastLock timedTask = (BroadcastLockFactory.BroadcastLock) task;
        timedTask.onError("NotificationsLoaded");
        // loadedCallback wraps the same task. This method itself completes only the
        // ExternalRegionMatching label, whereas matchFromDatabase also completes
        // NotificationsLoaded.
        NotificationsLoadedHandler loadedCallback = new NotificationsLoadedHandler(context, task);
        // The value 100 is passed as given to loadRegionNotifications.
        List<Notification2> notifications = ((NotificationStore) filter).loadRegionNotifications(loc, 100, true, regionType, knownIds, loadedCallback).primary;
        timedTask.onComplete("ExternalRegionMatching");
        // Only the primary list of the result is kept, and it replaces the cached list rather than
        // being merged into it.
        matcher.pendingMatches = notifications;
        cmp.lastMatchTime = new Some<>(cmp.clock.getDate().getTime());
    }

    /**
     * Refills pendingMatches from the database without a location. The set of entered and dwelling
     * ids decides which query shape is built.
     */
    public static void matchFromDatabase(ExternalRegionHandler cmp){
        BeaconMatcher matcher = (BeaconMatcher) cmp.state;
        RegionType regionType = RegionType.EXTERNAL;
        Set<String> triggeredIds = ((NotificationStateDao) matcher.source).getEnteredIds(regionType);
        Set<String> dwellingIds = ((NotificationStateDao) matcher.source).getDwellingIds(null, regionType);
        HashSet<String> knownIds = new HashSet<>();
        knownIds.addAll(triggeredIds);
        knownIds.addAll(dwellingIds);
        EntryCallback task = ((BroadcastLockFactory) matcher.sink).newLock("ExternalRegionMatching");
        Filter filter = matcher.filter;
        Context context = matcher.context;
        BroadcastLockFactory.BroadcastLock timedTask = (BroadcastLockFactory.BroadcastLock) task;
        // The NotificationsLoaded label marked here is completed below, once the query result has
        // been sent.
        timedTask.onError("NotificationsLoaded");
        NotificationStore store = (NotificationStore) filter;
        new ArrayList<>();
        // The current time in milliseconds as a string, since queryNotifications takes its arguments as a
        // String array. It is passed twice, alongside the campaign start and end conditions in the
        // query.
        String now = String.valueOf(store.clock.getLocalTimeMillis());
        // Without known notifications only the nearest ones are loaded, otherwise the known ones are appended
        ListHolder result = store.queryNotifications(store.buildRegionQuery(knownIds.isEmpty()
                ? "SELECT * FROM ( SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, CASE WHEN (((? BETWEEN (latitude - match_range_lat) AND (latitude + match_range_lat)) AND (? between (longitude - match_range_long) AND (longitude + match_range_long))) OR (latitude IS NULL AND longitude IS NULL)) THEN 1 ELSE 0 END is_inside,((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) distance, %s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM (SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, offered,beacon_uuid, campaignid, is_polygon, is_external_region FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid WHERE %s (((offered = 0) OR (offered is NULL) OR (offered = ?)) AND (((? >= c.campaign_start_timestamp) OR (c.campaign_start_timestamp IS NULL)) AND ((? <= c.campaign_end_timestamp) OR (c.campaign_end_timestamp IS NULL))))) ORDER BY is_inside desc, distance LIMIT ?) "
                : "SELECT * FROM ( SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, %s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM (SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, offered,beacon_uuid, campaignid, is_polygon, is_external_region FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid WHERE %s (((offered = 0) OR (offered is NULL) OR (offered = ?)) AND (((? >= c.campaign_start_timestamp) OR (c.campaign_start_timestamp IS NULL)) AND ((? <= c.campaign_end_timestamp) OR (c.campaign_end_timestamp IS NULL))))) LIMIT ?) UNION ALL SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, CASE WHEN ((? BETWEEN (latitude - match_range_lat) AND (latitude + match_range_lat)) AND (? between (longitude - match_range_long) AND (longitude + match_range_long))) THEN 1 ELSE 0 END is_inside, ((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) distance, %s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM (SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, offered,beacon_uuid, campaignid, is_polygon, is_external_region FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid WHERE %s",
                regionType, knownIds, Collections.emptyList()), new String[]{String.valueOf(1), now, now, String.valueOf(200)}, 200,
                false);
        // The loaded list is forwarded through NotificationRefreshSender with the same task before
        // the NotificationsLoaded label is completed.
        NotificationRefreshSender.sendNearestNotifications(result.primary, context, task);
        timedTask.onComplete("NotificationsLoaded");
        List<Notification2> notifications = result.primary;
        timedTask.onComplete("ExternalRegionMatching");
        // As in matchLocation, the cache is replaced and timestamped last. An exception during the
        // query or send therefore leaves the previous pendingMatches and lastMatchTime in place.
        matcher.pendingMatches = notifications;
        cmp.lastMatchTime = new Some<>(cmp.clock.getDate().getTime());
    }
}
