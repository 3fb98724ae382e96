/*
 * Loads stored notifications from SQLite, filters them and builds Notification2 objects with their
 * cooldowns, timespans, segmentation properties, custom region fields and trigger properties
 * attached. loadNotifications fetches a known set of row ids. loadRegionNotifications builds a
 * region query through buildRegionQuery and runs it in queryNotifications, which filters rows by
 * today's opening hours, active timespans and segmentation rules. Both paths read rows with
 * readNotification, collect the ids the side tables need, load those tables with separate IN
 * queries and pass everything to buildResult, which de-duplicates and attaches the extras. Region
 * query results are cached per region type in three expiring slots and reported to a listener
 * before they are returned.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.broadcast.NotificationsLoadedListener;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Filter;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.helpers.ConditionEvaluator;
import com.calravik.retail.android.internal.helpers.ExpiringValue;
import com.calravik.retail.android.internal.model.Beacon2;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.model.NotificationBlockReason;
import com.calravik.retail.android.internal.model.NotificationResult;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.SegmentationProperty;
import com.calravik.retail.android.internal.model.Timespan;
import com.calravik.retail.android.internal.dispatch.ListHolder;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All fields are final; the only state that changes between calls lives inside the three cache
 * slots.
 */
public final class NotificationStore implements Filter {
    public final Clock clock;
    public final DatabaseHelper database;
    public final Settings settings;
    public final ConditionEvaluator evaluator;

    /**
     * Hold the last region query result for beacon, geofence and external regions.
     * loadRegionNotifications writes them at its end and serves from them while a slot reports
     * itself fresh.
     */
    public final ExpiringValue<ListHolder, Collection<Beacon2>> beaconSlot;
    public final ExpiringValue<ListHolder, Void> geofenceSlot;
    public final ExpiringValue<ListHolder, Void> externalSlot;

    public NotificationStore(final Clock clock, final DatabaseHelper db, final Settings settings, final ConditionEvaluator evaluator) {
        this.clock = clock;
        this.database = db;
        this.settings = settings;
        this.evaluator = evaluator;

        beaconSlot = new ExpiringValue<>();
        geofenceSlot = new ExpiringValue<>();
        externalSlot = new ExpiringValue<>();
    }

    /**
     * Reads the given notification row ids with their campaign and segmentation data and returns
     * them fully assembled. Rows that are closed at this time of day are left out, and nothing is
     * reported as blocked.
     */
    public Collection<Notification2> loadNotifications(final Collection<Integer> ids) {
        final ArrayList<IntermediateNotification> notifications = new ArrayList<>(ids.size());
        // The size is only a capacity hint. The ids are joined into a comma list such as 3,7,12,
        // which goes straight into the IN clause.
        final StringBuilder zones = new StringBuilder(ids.size());
        int i = 0;
        for (final int id : ids) {
            zones.append(id);
            if (i < ids.size() - 1) {
                zones.append(",");
            }
            i++;
        }

        // Picks today's opening-hours column, so the opening_hours alias (column 12) holds only
        // today's encoded hours.
        final String openingHoursColumn = getOpeningHoursColumn();
        // Columns by index: 0 notification row id, 1 campaign server id, 2 geofence id, 12 today's
        // hours, 13 handler type, 17 ignore_app_cooldown, 19 to 24 segmentation key, value, type,
        // operator, interval and occurrences, 25 non-null when any weekday has hours, 26 campaign
        // row id, 27 is_polygon. The LEFT JOIN repeats a notification once for each segmentation
        // property of its campaign.
        final String sql
                                                 = String.format(
                "SELECT n.id internal_id, c.server_id campaign_id, n.geofence_id region_id, experiment_id, experiment_message_id, latitude, longitude, match_range, beacon_uuid, beacon_major_id, beacon_minor_id, c.message, %s opening_hours, c.handler_type, c.data, c.trigger_on_exit, c.dwelling_minutes, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM notification n JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id=s.campaignid WHERE n.id IN (%s)",
                openingHoursColumn,
                zones.toString()
                                                 );

        final Set<String> regionIds = new HashSet<>();
        Set<Integer> notificationIds = new HashSet<>(ids.size());
        // Seeds the cooldown lookup with the constant key that buildResult reads as the app-wide
        // cooldown. This also keeps the IN list of loadCooldownGroups from ever being empty.
        regionIds.add("00000000000000000000000000000000");

        // times collects campaign row ids as strings, the key form that loadTimespans and
        // buildResult use. properties maps campaign server id to property key to property.
        Set<String> times = new HashSet<>();
        Map<String, Map<String, SegmentationProperty>> properties = new HashMap<>();

        final SQLiteDatabase db = database.getDatabase();
        final Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                // Properties are read before the duplicate check, so every joined row adds its
                // property even when its notification was already taken from an earlier row.
                if (cursor.isNull(19)) {
                    // no property
                } else {
                    final String zoneID = cursor.getString(1);
                    if (!properties.containsKey(zoneID)) {
                        properties.put(zoneID, new HashMap<>());
                    }
                    final String key = cursor.getString(19);
                    // Arguments are key and value, then operator (column 22) before property type
                    // (column 21), then optional interval and occurrences. A later row with the
                    // same key replaces an earlier one.
                    properties.get(zoneID).put(key, SegmentationProperty.create(key, cursor.getString(20), cursor.getInt(22), cursor.getInt(21), cursor.isNull(23) ? None.getInstance() : new Some<>(cursor.getInt(23)), cursor.isNull(24) ? None.getInstance() : new Some<>(cursor.getInt(24))));
                }

                // Each notification is built only once. Later rows for the same id only contribute
                // a property above.
                if (notificationIds.contains(cursor.getInt(0))) {
                    continue;
                }

                // skip when opening hours are set and not open right now
                final Integer openingHours = cursor.isNull(12) ? null : cursor.getInt(12);
                final boolean ignoreAppCooldown = cursor.getInt(17) != 0;
                final boolean hasOpeningHours = !cursor.isNull(25);
                // This check runs before the notification is built. A closed notification
                // therefore never enters notificationIds and is checked again, with the same
                // outcome, on each of its repeated rows.
                if (!isWithinOpeningHours(openingHours, hasOpeningHours)) {
                    continue;
                }

                // Index arguments follow the select list: 13 handler type, 3 and 4 experiment, 1
                // server id, 2 geofence id, 5 and 6 position, 9 and 10 beacon ids, 11 message, 14
                // data, 18 label, then 7 match_range in the openingHoursIdx slot, 15 and 16 exit
                // and dwell, 0 the row id in the priorityIdx slot and 27 is_polygon in the
                // ignoreAppCooldownIdx slot.
                final Notification2 not = readNotification(cursor, 13, 3, 4, 1, 2, 5, 6, 9, 10, 11, 14, 18, 7, 15, 16, 0, 27);
                final long campaignId = cursor.getLong(26);
                // not.version goes into notificationIds, the set that is later bound as
                // notificationid for the custom region field and trigger property queries.
                notificationIds.add(not.version);
                regionIds.add(not.regionId);
                regionIds.add(not.buildBaseId());
                // Timespans are loaded only for campaigns without any opening hours. Campaigns
                // that have hours get no timespan list attached.
                if (!hasOpeningHours) {
                    times.add(Long.toString(campaignId));
                }
                notifications.add(new IntermediateNotification(not, ignoreAppCooldown, campaignId));
            }
        } finally {
            cursor.close();
        }

        // This path collects no blocked results, so an empty list goes in as the secondary list
        // and only the primary list is returned.
        final ListHolder result = buildResult(
                notifications,
                loadCooldownGroups(db, regionIds),
                loadTimespans(db, times),
                loadCustomRegionFields(db, notificationIds),
                properties,
                loadTriggerProperties(db, notificationIds),
                Collections.emptyList());

        return result.primary;
    }

    /**
     * Groups the timespan rows of the given campaign ids into one list per id. An absent start or
     * end becomes None, which matches reads as open-ended. With no ids it returns an immutable
     * empty map without querying.
     */
    public Map<String, List<Timespan>> loadTimespans(final SQLiteDatabase db, final Set<String> times) {
        if (times.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, List<Timespan>> result = new HashMap<>();
        // The placeholder helper gets the id count, so each id is bound as its own parameter.
        final Cursor cursor = db.rawQuery(
                SqlPlaceholders.replacePlaceholders("SELECT campaignId, startTimestamp, endTimestamp FROM timespan WHERE campaignId IN (PARAMETERS);", times.size()),
                times.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                final String campaignId = cursor.getString(0);
                final Option<Date> startDate = cursor.isNull(1) ? None.getInstance() : new Some<>(new Date(cursor.getLong(1)));
                final Option<Date> endDate = cursor.isNull(2) ? None.getInstance() : new Some<>(new Date(cursor.getLong(2)));
                final Timespan ts = new Timespan(startDate, endDate);
                // A campaign can have several timespans, appended in cursor order. For example,
                // two rows for id 5 give a two-element list under "5".
                List<Timespan> timespans = result.get(campaignId);
                if (timespans == null) {
                    timespans = new ArrayList<>(2);
                    result.put(campaignId, timespans);
                }

                timespans.add(ts);
            }
        } finally {
            cursor.close();
        }

        result.toString();

        return result;
    }

    /**
     * Maps each notification row id to its custom key/value fields. If a key repeats for the same
     * id, the last row's value is kept.
     */
    public Map<Integer, Map<String, String>> loadCustomRegionFields(final SQLiteDatabase db, final Set<Integer> ids) {
        // no need to query when there are no notifications to get this for
        if (ids.isEmpty()) {
            return Collections.emptyMap();
        }

        final Map<Integer, Map<String, String>> result = new HashMap<>();
        final Cursor cursor = db.rawQuery(SqlPlaceholders.replacePlaceholders("SELECT notificationid, \"key\", value FROM custom_region_fields WHERE notificationid IN (PARAMETERS);", ids.size()), toStringArray(ids));
        try {
            while (cursor.moveToNext()) {
                final int id = cursor.getInt(0);
                Map<String, String> fields = result.get(id);
                if (fields == null) {
                    fields = new HashMap<>();
                    result.put(id, fields);
                }

                fields.put(cursor.getString(1), cursor.getString(2));
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Same shape and rules as loadCustomRegionFields, read from the trigger_properties table.
     */
    public Map<Integer, Map<String, String>> loadTriggerProperties(final SQLiteDatabase db, final Set<Integer> ids) {
        // no need to query when there are no notifications to get this for
        if (ids.isEmpty()) {
            return Collections.emptyMap();
        }

        final Map<Integer, Map<String, String>> result = new HashMap<>();
        final Cursor cursor = db.rawQuery(SqlPlaceholders.replacePlaceholders(
                "SELECT notificationid, \"key\", value FROM trigger_properties WHERE notificationid IN (PARAMETERS);",
                ids.size()),
                toStringArray(ids));
        try {
            while (cursor.moveToNext()) {
                final int id = cursor.getInt(0);
                Map<String, String> fields = result.get(id);
                if (fields == null) {
                    fields = new HashMap<>();
                    result.put(id, fields);
                }

                fields.put(cursor.getString(1), cursor.getString(2));
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Converts ids to strings for binding, in the collection's iteration order. The array length
     * always equals ids.size(), so it matches the placeholder count.
     */
    public String[] toStringArray(final Collection<?> ids) {
        final String[] result = new String[ids.size()];
        int i = 0;
        for (final Object id : ids) {
            result[i] = id.toString();
            i++;
        }

        return result;
    }

    /**
     * @param ids the id's to use
     * @param what true to mark notifications as offered, false to mark as not offered.
     */
    public void markOffered(final Collection<Integer> ids, final boolean what) {
        // Empty input returns early, so no UPDATE with an empty id list is issued.
        if (ids.isEmpty()) {
            return;
        }

        // Ids are joined as a comma list (for example [4, 9] gives 4,9) and formatted into the IN
        // clause. The offered flag is bound to the single ? as 1 or 0.
        final StringBuilder zones = new StringBuilder(ids.size());
        int i = 0;
        for (final int id : ids) {
            zones.append(id);
            if (i < ids.size() - 1) {
                zones.append(",");
            }
            i++;
        }

        final SQLiteDatabase db = database.getDatabase();
        final Cursor res;

        res = db.rawQuery(String.format("UPDATE notification " + " SET offered=? WHERE id IN (%s)", zones), new String[]{what ? "1" : "0"});

        if (res != null) {
            // rawQuery only prepares the statement on Android; moving the cursor is what runs the
            // UPDATE, and closing it releases the statement.
            res.moveToFirst();
            res.close();
        }
    }

    /**
     * Builds a Notification2 from the current cursor row using column indexes supplied by the
     * caller, because loadNotifications and queryNotifications select columns in different orders.
     * Nullable columns become None, and the position is present only when latitude is non-null.
     * The collections passed in are new and empty; buildResult fills them later.
     */
    public Notification2 readNotification
            (
                    final Cursor cursor,
                    final int handlerTypeIdx,
                    final int experimentUUIDIdx,
                    final int experimentMessageIdx,
                    final int campaignIdIdx,
                    final int zoneIdIdx,
                    final int latIdx,
                    final int lngIdx,
                    final int majorIdIdx,
                    final int minorIdIdx,
                    final int messageIdx,
                    final int dataIdx,
                    final int regionLabelColIdx,
                    final int openingHoursIdx,
                    final int triggerOnExitIdx,
                    final int dwellMinutesIdx,
                    final int priorityIdx,
                    final int ignoreAppCooldownIdx
            ) {
        // Values 4, 2, 3 and 5 each switch on one of the four consecutive boolean constructor
        // arguments, in that order. Any other value leaves all four false.
        final byte handlerType = (byte) cursor.getShort(handlerTypeIdx);
        // experiment values can be null
        Option<String> experimentId = None.getInstance();
        Option<Integer> experimentMessageId = None.getInstance();
        // The experiment message id is read only when the experiment id is present; otherwise both
        // stay None.
        if (!cursor.isNull(experimentUUIDIdx)) {
            experimentId = new Some<>(cursor.getString(experimentUUIDIdx));
            experimentMessageId = new Some<>(cursor.getInt(experimentMessageIdx));
        }

        // The server id serves both as the campaign id and as the only element of the singleton
        // list argument.
        final String campaignId = cursor.getString(campaignIdIdx);
        return new Notification2(campaignId, cursor.isNull(zoneIdIdx) ? None.getInstance() : new Some<>(cursor.getString(zoneIdIdx)), cursor.isNull(latIdx) ? None.getInstance() : new Some<>(new GeoPoint(cursor.getDouble(latIdx), cursor.getDouble(lngIdx))), cursor.isNull(majorIdIdx) ? None.getInstance() : new Some<>(cursor.getInt(majorIdIdx)), cursor.isNull(minorIdIdx) ? None.getInstance() : new Some<>(cursor.getInt(minorIdIdx)), cursor.getString(messageIdx), new LinkedList<>(),
                cursor.getString(dataIdx), cursor.getString(regionLabelColIdx), cursor.isNull(openingHoursIdx) ? None.getInstance() : new Some<>(cursor.getInt(openingHoursIdx)), cursor.getInt(triggerOnExitIdx) != 0, cursor.getInt(dwellMinutesIdx),
                new LinkedList<>(), 4 == handlerType, 2 == handlerType, 3 == handlerType, 5 == handlerType, Collections.singletonList(campaignId), new LinkedList<>(), cursor.getInt(priorityIdx), experimentId, experimentMessageId, new HashMap<>(), new HashMap<>(), cursor.getInt(ignoreAppCooldownIdx) != 0);
    }

    /**
     * Returns the position of the nearest notification not yet offered, or None when no row
     * qualifies. Distance is the squared difference in degrees, so a degree of latitude and a
     * degree of longitude weigh the same. Only the ordering matters, so no square root is taken.
     */
    public Option<GeoPoint> findNearestLocation(final GeoPointWithAccuracy location) {
        final String sql = "SELECT latitude, longitude FROM notification WHERE ((offered = 0) OR (offered is NULL) OR (offered = ?)) ORDER BY ((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) LIMIT 1";

        final SQLiteDatabase db = database.getDatabase();
        // The first bound value, 0, reduces the offered clause to offered 0 or NULL. Each
        // coordinate is bound twice for the squared terms.
        try (final Cursor c = db.rawQuery(sql, new String[]{String.valueOf(0), String.valueOf(location.latitude), String.valueOf(location.latitude), String.valueOf(location.longitude), String.valueOf(location.longitude)})) {
            if (c.moveToFirst()) {
                return new Some<>(new GeoPoint(c.getDouble(0), c.getDouble(1)));
            }

            return None.getInstance();
        }
    }

    /**
     * Loads cooldowns by id into a map; ids without a row are simply absent. Both callers include
     * the constant app key, so the placeholder list is never empty.
     */
    public Map<String, Cooldown> loadCooldownGroups(final SQLiteDatabase db, final Set<String> geoZoneIds) {
        final Map<String, Cooldown> cooldowns = new HashMap<>(geoZoneIds.size());
        final Cursor cursor = db.rawQuery(
                SqlPlaceholders.replacePlaceholders("SELECT id, value FROM cooldown_group WHERE id IN (PARAMETERS);", geoZoneIds.size()),
                geoZoneIds.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                final String id = cursor.getString(0);
                final int value = cursor.getInt(1);
                cooldowns.put(id, new Cooldown(id, value));
            }
        } finally {
            cursor.close();
        }

        return cooldowns;
    }

    /**
     * Runs a region query whose columns follow the layout read below. It drops rows outside
     * today's opening hours, rows with inactive timespans and rows that fail segmentation, then
     * assembles the rest. When deferred is set, every dropped notification also comes back as a
     * NotificationResult with its reason; otherwise only the segmentation-blocked ones do.
     */
    public ListHolder queryNotifications(final String querystring, final String[] args, final int limit, final boolean deferred) {
        // Stays null when not deferred; each use of it sits behind a deferred check.
        final List<NotificationResult> outsideOpeningHours = deferred ? new ArrayList<>() : null;
        // limit only sizes this list; the row limit itself is a bound argument in the SQL.
        final List<IntermediateNotification> intermediateNotifications = new ArrayList<>(limit);

        final SQLiteDatabase db = database.getDatabase();
        final Map<String, Map<String, SegmentationProperty>> segmentationProperties = new HashMap<>();
        final Set<String> cooldowns = new HashSet<>();
        final Set<String> times = new HashSet<>();
        final Set<Integer> notificationIds = new HashSet<>();
        // Same constant cooldown key as in loadNotifications.
        cooldowns.add("00000000000000000000000000000000");

        try (final Cursor cursor = db.rawQuery(querystring, args)) {
            while (cursor.moveToNext()) {
                // Columns here: 0 server id, 1 geofence id, 14 today's hours, 15 row id, 18
                // ignore_app_cooldown, 20 to 25 segmentation data, 26 any-day hours marker, 27
                // campaign row id, 28 is_polygon.
                final boolean ignoreAppCooldown = cursor.getInt(18) != 0;
                final Integer openingHours = cursor.isNull(14) ? null : cursor.getInt(14);

                final boolean hasOpeningHours = !cursor.isNull(26);
                // Index mapping as in loadNotifications, with 11 match_range, 15 row id and 28
                // is_polygon in the openingHoursIdx, priorityIdx and ignoreAppCooldownIdx slots.
                final Notification2 not = readNotification(cursor, 9, 2, 3, 0, 1, 4, 5, 16, 17, 6, 10, 19, 11, 7, 8, 15, 28);

                // Rows are not de-duplicated here. A notification with three properties adds three
                // IntermediateNotifications, and buildResult keeps the first one unless it is a
                // polygon row.
                if (isWithinOpeningHours(openingHours, hasOpeningHours)) {
                    final long campaignId = cursor.getLong(27);
                    cooldowns.add(not.regionId);
                    cooldowns.add(not.buildBaseId());
                    if (!hasOpeningHours) {
                        times.add(Long.toString(campaignId));
                    }

                    notificationIds.add(not.version);
                    // Properties are keyed by region id here, the same key that filterSegmentation
                    // reports and buildResult looks up.
                    readSegmentationProperties(not, segmentationProperties, cursor);

                    intermediateNotifications.add(new IntermediateNotification(not, ignoreAppCooldown, campaignId));
                } else if (deferred) {
                    outsideOpeningHours.add(new NotificationResult(not, NotificationBlockReason.OUTSIDE_OPENING_HOURS));
                }
            }
        }

        // The four side tables are loaded after the cursor is closed, each with one IN query.
        final Map<String, Cooldown> loadedCooldowns = loadCooldownGroups(db, cooldowns);
        final Map<String, List<Timespan>> timespans = loadTimespans(db, times);
        final Map<Integer, Map<String, String>> customRegionFields = loadCustomRegionFields(db, notificationIds);
        final Map<Integer, Map<String, String>> triggerProperties = loadTriggerProperties(db, notificationIds);

        // filter on timespans
        final long localTimeMillis = clock.getLocalTimeMillis();
        final List<IntermediateNotification> timespanFiltered = new LinkedList<>();
        // A campaign without a timespan list passes. One with timespans passes only if
        // localTimeMillis lies inside one of them; for example, a span from 1000 to 2000 admits
        // 1500 and 2000 but not 2001. Timespan failures are reported with the opening-hours
        // reason.
        for (final IntermediateNotification intermediateNotification : intermediateNotifications) {
            final List<Timespan> notTimespans = timespans.get(Long.toString(intermediateNotification.campaignId));
            // if there are no timespans, the result should be included. if there are timespans, we should not include it when it's not active.
            if (notTimespans == null || matches(localTimeMillis, notTimespans) ||
                    notTimespans.size() == 0) {
                timespanFiltered.add(intermediateNotification);
            } else if (deferred) {
                outsideOpeningHours.add(new NotificationResult(intermediateNotification.notification, NotificationBlockReason.OUTSIDE_OPENING_HOURS));
            }
        }

        // filter on segmentation
        final List<NotificationResult> bannedNotifications = new ArrayList<>();
        // filterSegmentation returns region ids, so every row of a failing region is removed,
        // whatever its campaign.
        final Set<String> segmentationFiltered = filterSegmentation(segmentationProperties);
        final List<IntermediateNotification> notifications = new LinkedList<>();
        for (final IntermediateNotification not : timespanFiltered) {
            if (segmentationFiltered.contains(not.notification.regionId)) {
                bannedNotifications.add(new NotificationResult(not.notification, NotificationBlockReason.SEGMENTATION_FILTERED));
            } else {
                notifications.add(not);
            }
        }

        // Segmentation results go after the opening-hours and timespan results in the deferred
        // list.
        if (deferred) {
            outsideOpeningHours.addAll(bannedNotifications);
        }

        // The secondary list holds either all blocked results or only the segmentation-blocked
        // ones. buildResult attaches segmentation properties to them.
        return buildResult(notifications, loadedCooldowns, timespans, customRegionFields, segmentationProperties, triggerProperties, deferred ? outsideOpeningHours : bannedNotifications);
    }

    /**
     * Returns the notifications for one region type near the location and reports them to the
     * listener. If the cache slot for the type is fresh, a new ListHolder over the cached lists is
     * returned without querying. Otherwise the query is built and run, the result is cached for
     * BEACON, GEOFENCE and EXTERNAL, and it is reported.
     */
    public ListHolder loadRegionNotifications(final GeoPointWithAccuracy location, final int limit, final boolean deferredOpeningHours, final RegionType regionType, final Collection<String> geofences, final NotificationsLoadedListener notificationsLoadedListener) {
        if (RegionType.GEOFENCE.equals(regionType) && geofenceSlot.isFresh()) {
            final ListHolder value = geofenceSlot.value;
            // On both the cached and the queried path, the listener receives the secondary list
            // first and the primary list second.
            notificationsLoadedListener.onNotificationsLoaded(value.secondary, value.primary, location);
            return new ListHolder(value.primary, value.secondary);
        } else if (RegionType.EXTERNAL.equals(regionType) && externalSlot.isFresh()) {
            final ListHolder value = externalSlot.value;
            notificationsLoadedListener.onNotificationsLoaded(value.secondary, value.primary, location);
            return new ListHolder(value.primary, value.secondary);
        } else if (RegionType.BEACON.equals(regionType) && beaconSlot.isFresh()) {
            final ListHolder value = beaconSlot.value;
            notificationsLoadedListener.onNotificationsLoaded(value.secondary, value.primary, location);
            return new ListHolder(value.primary, value.secondary);
        }

        // The listener's deferred flag becomes the deferred argument of queryNotifications, which
        // decides whether all blocked notifications are returned.
        final boolean sortOnDistance = notificationsLoadedListener.isDeferred();

        final String sql;
        final String[] args;
        // Bound twice as the current time, once against the campaign start timestamp and once
        // against the end; a NULL bound counts as open.
        final String now = String.valueOf(clock.getLocalTimeMillis());
        // Without geofences only the nearest-first query runs. With geofences, its results are
        // followed through UNION ALL by every row matching one of the listed campaign and zone
        // pairs, with no ordering or limit on that part.
        if (geofences.isEmpty()) {
            // The inside test uses each row's latitude and longitude ranges, and rows without a
            // position count as inside. Results are ordered inside first, then by squared degree
            // distance. A polygon row replaces the notification's position and range with its own,
            // giving one row per polygon row.
            sql = "SELECT * FROM ( SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, CASE WHEN (((? BETWEEN (latitude - match_range_lat) AND (latitude + match_range_lat)) AND (? between (longitude - match_range_long) AND (longitude + match_range_long))) OR (latitude IS NULL AND longitude IS NULL)) THEN 1 ELSE 0 END is_inside,((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) distance, " + "%s opening_hours, " + "n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon " + "FROM (SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, " + "CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, " + "CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, " + "n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, " + "match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, " + "opening_hours_sun, offered,beacon_uuid, campaignid, is_polygon, is_external_region " + "FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n " + "JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid " + "WHERE %s (((offered = 0) OR (offered is NULL) OR (offered = ?)) AND (((? >= c.campaign_start_timestamp) OR (c.campaign_start_timestamp IS NULL)) AND ((? <= c.campaign_end_timestamp) OR (c.campaign_end_timestamp IS NULL))))) ORDER BY is_inside desc, distance LIMIT ?) ";
        } else {
            sql = "SELECT * FROM ( SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, CASE WHEN (((? BETWEEN (latitude - match_range_lat) AND (latitude + match_range_lat)) AND (? between (longitude - match_range_long) AND (longitude + match_range_long))) OR (latitude IS NULL AND longitude IS NULL)) THEN 1 ELSE 0 END is_inside,((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) distance, " + "%s opening_hours, " + "n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon " + "FROM (SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, " + "CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, " + "CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, " + "n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, " + "match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, " + "opening_hours_sun, offered,beacon_uuid, campaignid, is_polygon, is_external_region " + "FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n " + "JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid " + "WHERE %s (((offered = 0) OR (offered is NULL) OR (offered = ?)) AND (((? >= c.campaign_start_timestamp) OR (c.campaign_start_timestamp IS NULL)) AND ((? <= c.campaign_end_timestamp) OR (c.campaign_end_timestamp IS NULL))))) ORDER BY is_inside desc, distance LIMIT ?) " + "UNION ALL " + "SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, CASE WHEN ((? BETWEEN (latitude - match_range_lat) AND (latitude + match_range_lat)) AND (? between (longitude - match_range_long) AND (longitude + match_range_long))) THEN 1 ELSE 0 END is_inside, ((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) distance, " + "%s opening_hours, " + "n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon " + "FROM (SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, " + "CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, " + "CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, " + "n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, " + "match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, " + "opening_hours_sun, offered,beacon_uuid, campaignid, is_polygon, is_external_region " + "FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n " + "JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid " + "WHERE %s";
        }
        // The ten values fill the first SELECT's placeholders in order: latitude and longitude for
        // the inside test, latitude twice and longitude twice for the distance, the offered flag,
        // now twice, and the row limit.
        args = new String[10];
        final int i = 0;
        args[i] = String.valueOf(location.latitude);
        args[i + 1] = String.valueOf(location.longitude);
        args[i + 2] = String.valueOf(location.latitude);
        args[i + 3] = String.valueOf(location.latitude);
        args[i + 4] = String.valueOf(location.longitude);
        args[i + 5] = String.valueOf(location.longitude);
        // When deferredOpeningHours is false this binds 0, so only rows with offered 0 or NULL
        // pass. When it is true, rows with offered 1 pass as well.
        args[i + 6] = String.valueOf(deferredOpeningHours ? 1 : 0);
        args[i + 7] = now;
        args[i + 8] = now;
        // The SQL row limit is limit + 100, for example 120 rows for a limit of 20. Repeated rows
        // per property or polygon count against it.
        args[i + 9] = String.valueOf(limit + 100);

        // The beacon list is empty, so a beacon query matches any notification that has a beacon
        // UUID.
        final ListHolder result = queryNotifications(buildRegionQuery(sql, regionType, geofences, Collections.emptyList()), args, limit + 100, sortOnDistance);
        // Only the three listed region types are cached; any other type is queried every time.
        switch (regionType) {
        case BEACON:
            beaconSlot.set(result);
            break;
        case GEOFENCE:
            geofenceSlot.set(result);
            break;
        case EXTERNAL:
            externalSlot.set(result);
            break;
        default:
            break;
        }

        notificationsLoadedListener.onNotificationsLoaded(result.secondary, result.primary, location);

        return result;
    }

    /**
     * @return true if the given time lies within one of the timespans.
     */
    private static boolean matches(final long now, final List<Timespan> timespans) {
        // A None start counts as 0 and a None end as Long.MAX_VALUE, and both bounds are
        // inclusive. An empty list returns false.
        for (final Timespan timespan : timespans) {
            final long start = timespan.startDate.isDefined() ? timespan.startDate.get().getTime() : 0L;
            final long end = timespan.endDate.isDefined() ? timespan.endDate.get().getTime() : Long.MAX_VALUE;
            if (start <= now && now <= end) {
                return true;
            }
        }

        return false;
    }

    /**
     * Evaluates the segmentation properties against the headers and the occurrence counts.
     *
     * @return Ids which should not be considered for delivery.
     */
    private Set<String> filterSegmentation(final Map<String, Map<String, SegmentationProperty>> segmentationProperties) {
        // Type 1 properties are occurrence-count rules and are gathered into jobs per region.
        // Every other type must find its prefixed key in the headers and match the header value
        // through the evaluator. A single miss fails the whole region.
        final Set<String> failingIds = new HashSet<>();

        final Map<String, String> headers = settings.getHeaders();

        Map<String, List<SegmentationProperty>> jobs = new HashMap<>();
        for (final Map.Entry<String, Map<String, SegmentationProperty>> entry : segmentationProperties.entrySet()) {
            boolean failed = false;
            for (final SegmentationProperty property : entry.getValue().values()) {
                if (property.segmentationPropertyType == 1) {
                    List<SegmentationProperty> existingProperties;
                    if (!jobs.containsKey(entry.getKey())) {
                        existingProperties = new LinkedList<>();
                        jobs.put(entry.getKey(), existingProperties);
                    } else {
                        existingProperties = jobs.get(entry.getKey());
                    }

                    existingProperties.add(property);
                } else {
                    // A missing header counts as a failure. A property whose prefixed key is not
                    // among the settings headers therefore removes its region.
                    if (!(headers.containsKey(property.prefixedKey()) && evaluator.matchesString(property, headers.get(property.prefixedKey())))) {
                        failed = true;
                        break;
                    }
                }
            }

            if (failed) {
                failingIds.add(entry.getKey());
            }
        }

        // Occurrence rules of all regions are counted in one call, keyed by property key, with the
        // evaluator clock's current time as the reference.
        if (!jobs.isEmpty()) {
            final Map<String, String> propertyRegions = new HashMap<>();
            final List<SegmentationProperty> allProperties = new LinkedList<>();
            for (final Map.Entry<String, List<SegmentationProperty>> entry : jobs.entrySet()) {
                for (final SegmentationProperty property : entry.getValue()) {
                    propertyRegions.put(property.key, entry.getKey());
                    allProperties.add(property);
                }
            }

            final Map<String, Integer> occurrences = evaluator.settings.countRecentSegmentations(allProperties, evaluator.clock.getDate().getTime());

            final Set<String> propertyFailingIds = new HashSet<>();
            for (final Map.Entry<String, List<SegmentationProperty>> entry : jobs.entrySet()) {
                for (final SegmentationProperty property : entry.getValue()) {
                    // A key missing from the counts means zero occurrences. The first failing rule
                    // of a region marks the region and skips its remaining rules.
                    final int count = occurrences.containsKey(property.key) ? occurrences.get(property.key) : 0;
                    final int expected = property.occurrences.get();
                    // compare the counted occurrences using the property's operator
                    final boolean matches;
                    // Operator ordinals 0, 1, 4, 5, 6 and 7 compare count with expected; any other
                    // ordinal counts as not matching. For example, with ordinal 5 and expected 3,
                    // a count of 3 matches and a count of 2 fails.
                    switch (property.operator.ordinal()) {
                    case 0:
                        matches = count == expected;
                        break;
                    case 1:
                        matches = count != expected;
                        break;
                    case 4:
                        matches = count > expected;
                        break;
                    case 5:
                        matches = count >= expected;
                        break;
                    case 6:
                        matches = count < expected;
                        break;
                    case 7:
                        matches = count <= expected;
                        break;
                    default:
                        matches = false;
                        break;
                    }
                    if (!matches) {
                        propertyFailingIds.add(entry.getKey());
                        break;
                    }
                }
            }
            failingIds.addAll(propertyFailingIds);
        }

        return failingIds;
    }

    /**
     * Adds the row's segmentation property (columns 20 to 25) under the notification's region id.
     * A row with a null key at column 20 adds nothing, and only the first row seen for a key
     * becomes a property.
     */
    public void readSegmentationProperties(final Notification2 not, final Map<String, Map<String, SegmentationProperty>> segmentationProperties, final Cursor cur) {
        if (!cur.isNull(20)) {
            Map<String, SegmentationProperty> props;
            if (segmentationProperties.containsKey(not.regionId)) {
                props = segmentationProperties.get(not.regionId);
            } else {
                props = new HashMap<>();
                segmentationProperties.put(not.regionId, props);
            }

            final String prefixKey = cur.getString(20);
            if (!props.containsKey(prefixKey)) {
                // The operator is column 23 and the property type column 22, passed in that order
                // after the value.
                final SegmentationProperty prop = SegmentationProperty.create(prefixKey, cur.getString(21), cur.getInt(23), cur.getInt(22), cur.isNull(24) ? None.getInstance() : new Some<>(cur.getInt(24)), cur.isNull(25) ? None.getInstance() : new Some<>(cur.getInt(25)));
                props.put(prop.prefixedKey(), prop);
            }
        }
    }

    /**
     * Builds the region condition and fills the base query's %s slots: today's opening-hours
     * column, then the condition, and for geofence queries also the second opening-hours column
     * and the zone list. The condition opens with a parenthesis and ends with AND; the base query
     * supplies the rest of the condition and the closing parenthesis.
     */
    public String buildRegionQuery(final String baesQuery, final RegionType regionType, final Collection<String> geofences, final Collection<Beacon2> beacons) {
        final String openingHoursColumn = getOpeningHoursColumn();

        final boolean geofence = !geofences.isEmpty();

        final StringBuilder queryBuilder;
        // When beacons are given, UUID, major and minor must each appear in their own set, so
        // beacons (u,1,5) and (u,2,6) also admit (u,1,6). When none are given, any beacon
        // notification matches, and all non-beacon types require a NULL UUID.
        if (RegionType.BEACON.equals(regionType)) {
            if (beacons != null && !beacons.isEmpty()) {
                final Set<String> uuids = new HashSet<>(beacons.size());
                final Set<String> majors = new HashSet<>(beacons.size());
                final Set<String> minors = new HashSet<>(beacons.size());
                for (final Beacon2 beacon : beacons) {
                    // UUIDs are lowercased, stripped of hyphens and single-quoted. A 36-character
                    // UUID string becomes 32 hex digits in quotes.
                    uuids.add("'" + beacon.uuid.toString().toLowerCase().replace("-", "") + "'");
                    majors.add(Integer.toString(beacon.major));
                    minors.add(Integer.toString(beacon.minor));
                }
                queryBuilder = new StringBuilder("( beacon_uuid IN (").append(join(uuids)).append(") AND beacon_major_id IN (").append(join(majors)).append(") AND beacon_minor_id IN (").append(join(minors)).append(")");
            } else {
                queryBuilder = new StringBuilder("( beacon_uuid IS NOT NULL");
            }
        } else {
            queryBuilder = new StringBuilder("( beacon_uuid IS NULL");
        }

        queryBuilder.append(" AND ");

        if (RegionType.EXTERNAL.equals(regionType)) {
            queryBuilder.append("(is_external_region)");
        } else {
            queryBuilder.append("(NOT is_external_region)");
        }

        queryBuilder.append(" AND ");

        if (geofence) {
            final StringBuilder currentZones = new StringBuilder();
            if (!geofences.isEmpty()) {
                int i = 1;
                for (final String geofence_id : geofences) {
                    // geofence id is the campaign id and the zone id separated by ';'
                    final String[] beep = geofence_id.split(";");
                    // Single quotes are doubled because both parts are written into the SQL as
                    // literals. For example, a;b'c gives server id a and zone id b''c.
                    final String server_id = beep[0].replace("'", "''");
                    final String zone_id = beep[1].replace("'", "''");

                    currentZones.append("( c.server_id='").append(server_id).append("' AND geofence_id='").append(zone_id).append("' )");
                    // Pairs are joined with OR, so two entries give ( ... ) OR ( ... ).
                    if (i < geofences.size()) {
                        currentZones.append(" OR ");
                    }
                    i++;
                }
            }

            // Supplies four values for the four %s slots of the UNION query.
            return String.format(baesQuery, openingHoursColumn, queryBuilder.toString(), openingHoursColumn, currentZones.toString());
        } else {
            // The single-SELECT query has only these two slots.
            return String.format(baesQuery, openingHoursColumn, queryBuilder.toString());
        }
    }

    /**
     * Comma-joins the items in iteration order. An empty iterable yields an empty string.
     */
    public String join(final Iterable<String> items) {
        final Iterator<String> iter = items.iterator();
        final StringBuilder builder = new StringBuilder();
        while (iter.hasNext()) {
            builder.append(iter.next());
            if (iter.hasNext()) {
                builder.append(",");
            } else {
                break;
            }
        }

        return builder.toString();
    }

    /**
     * @return the opening hours column of the current day of the week
     */
    public String getOpeningHoursColumn() {
        // Reads the weekday from the default calendar and time zone, while isWithinOpeningHours
        // takes the hour and minute from clock. Calendar numbers weekdays from 1 for Sunday to 7
        // for Saturday.
        final Calendar calendar = Calendar.getInstance();
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
        case 7:
            return "opening_hours_sat";
        case 6:
            return "opening_hours_fri";
        case 5:
            return "opening_hours_thu";
        case 4:
            return "opening_hours_wed";
        case 3:
            return "opening_hours_tue";
        case 2:
            return "opening_hours_mon";
        case 1:
            return "opening_hours_sun";
        default:
            return null;
        }
    }

    /**
     * @param openingHours     encoded per byte:
     *                         bits 0-7   start hour
     *                         bits 8-15  start minute
     *                         bits 16-23 end hour
     *                         bits 24-31 end minute
     * @param hasOpeningHours whether opening hours are set for any day
     */
    public boolean isWithinOpeningHours(final Integer openingHours, final boolean hasOpeningHours) {
        // With no hours for any day, the notification is always open. With hours for some day but
        // none for today, it is closed.
        if (hasOpeningHours) {
            // opening hours are set for other days, but not for today
            if (openingHours == null) {
                return false;
            }

            final Date now = clock.getDate();
            final Calendar cal = Calendar.getInstance();
            cal.setTime(now);

            // this is local specific
            final int nHour = cal.get(Calendar.HOUR_OF_DAY);
            final int nMinute = cal.get(Calendar.MINUTE);

            // Example: 9:00 to 17:30 is stored as 9 | 0 << 8 | 17 << 16 | 30 << 24. At 12:15 the
            // hour 12 is above 9 and below 17, so it is open; at 17:31 the end-minute test fails.
            final int startHour = (openingHours & 0x000000FF);
            final int startMinute = (openingHours & 0x0000FF00) >> 8;
            final int endHour = (openingHours & 0x00FF0000) >> 16;
            final int endMinute = (openingHours & 0xFF000000) >> 24;

            // Both ends are inclusive to the minute. A range whose end comes before its start,
            // such as 22:00 to 02:00, is never open.
            return (nHour > startHour || (nHour == startHour && nMinute >= startMinute)) && (nHour < endHour || (nHour == endHour && nMinute <= endMinute));
        }

        return true;
    }

    /**
     * Turns the intermediate list into the primary list and pairs it with latest as the secondary
     * list. Each notification row id is kept once, at its first occurrence, except polygon rows,
     * which are all kept. The kept notification's own collections are filled in place.
     */
    public ListHolder buildResult(final Collection<IntermediateNotification> notifications, final Map<String, Cooldown> cooldowns, final Map<String, List<Timespan>> timespans, final Map<Integer, Map<String, String>> customRegionFields, final Map<String, Map<String, SegmentationProperty>> segmentationProperties, final Map<Integer, Map<String, String>> triggerProperties, final List<NotificationResult> latest) {
        final Set<Integer> notificationIds = new HashSet<>(notifications.size());
        final List<Notification2> notificationList = new ArrayList<>(notifications.size());
        for (final IntermediateNotification cn : notifications) {
            if (!notificationIds.contains(cn.notification.version) || cn.notification.polygon) {
                final Notification2 notification = cn.notification;

                List<Cooldown> ncooldowns = notification.cooldownGroups;

                // Cooldowns are appended in a fixed order: the app-wide one unless the
                // notification ignores it, then the one keyed by region id, then the one keyed by
                // buildBaseId(). Any cooldown that was not loaded is skipped.
                if (!cn.ignoreAppCooldown) {
                    final Cooldown appCooldown = cooldowns.get("00000000000000000000000000000000");
                    if (appCooldown != null) {
                        ncooldowns.add(appCooldown);
                    }
                }

                final Cooldown zoneCooldown = cooldowns.get(notification.regionId);
                if (zoneCooldown != null) {
                    ncooldowns.add(zoneCooldown);
                }

                final Cooldown campaigncooldown = cooldowns.get(notification.buildBaseId());
                if (campaigncooldown != null) {
                    ncooldowns.add(campaigncooldown);
                }

                // Timespans are keyed by the campaign row id as a string, the same keys that
                // loadTimespans returns.
                final List<Timespan> notTimespans = timespans.get(Long.toString(cn.campaignId));
                if (notTimespans != null) {
                    notification.timespans.addAll(notTimespans);
                }

                if (segmentationProperties.containsKey(notification.regionId)) {
                    notification.segmentationProperties.addAll(segmentationProperties.get(notification.regionId).values());
                }

                // Custom fields and trigger properties are keyed by not.version, the values bound
                // as notificationid in the side-table queries, and merged into the notification's
                // maps.
                final Map<String, String> customRegion = customRegionFields.get(notification.version);
                if (customRegion != null) {
                    notification.extras.putAll(customRegion);
                }

                final Map<String, String> triggerProps = triggerProperties.get(notification.version);
                if (triggerProps != null) {
                    notification.triggerProperties.putAll(triggerProps);
                }

                notificationList.add(notification);
                // The id is recorded only after the notification is added, so later rows with the
                // same id are skipped unless they are polygon rows.
                notificationIds.add(cn.notification.version);
            }
        }

        // annotate the filtered results with their segmentation properties
        for (final NotificationResult nr : latest) {
            // Blocked results receive their region's properties by region id; those whose region
            // has none are left unchanged.
            if (segmentationProperties.containsKey(nr.notification.regionId)) {
                nr.notification.segmentationProperties.addAll(segmentationProperties.get(nr.notification.regionId).values());
            }
        }

        return new ListHolder(notificationList, latest);
    }

    /**
     * Pairs a notification with two values from its query row that buildResult needs: whether the
     * app-wide cooldown is skipped, and the campaign row id used as the timespan key.
     */
    public static final class IntermediateNotification {
        public final long campaignId;
        public final Notification2 notification;
        public final boolean ignoreAppCooldown;

        public IntermediateNotification(final Notification2 notification, final boolean ignoreAppCooldown, final long campaignId) {
            this.notification = notification;
            this.ignoreAppCooldown = ignoreAppCooldown;
            this.campaignId = campaignId;
        }

        @Override
        public String toString() {
            // campaignId is not included in the text.
            return "IntermediateNotification{" + "ignoreAppCooldown=" + ignoreAppCooldown + ", notification=" + notification + '}';
        }
    }
}
