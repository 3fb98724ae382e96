/*
 * Stores records of sent notifications and geotriggers in notification_sent and geotrigger_sent,
 * and registers SentTablesMigration with the helper when it is built. The insert methods flatten
 * each object into ContentValues. They store maps as JSON text, turn sentinel values (empty region
 * id, NaN coordinates, range -1) into NULL, and then trim the table to its 100 newest rows. The
 * read methods map rows back through CursorWrapper and a RowReader, turning a NULL date_opened
 * into -1. The write methods and the list methods catch every exception, so a failure leaves the
 * table unchanged or gives an empty list.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.api.Listener;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SentNotificationStore implements Listener {

    /**
     * Projection used for notification_sent queries and the set of names CursorWrapper resolves;
     * every column that SentNotificationReader reads must be listed here.
     */
    public static final String[] NOTIFICATION_COLUMNS = {
        "campaign_id", "region_id", "match_id", "message", "data", "geofence_latitude",
        "geofence_longitude", "match_range", "handler_type", "region_type", "trigger",
        "dwelling_minutes", "trigger_properties", "date_sent", "date_opened", "match_payload"
    };

    /**
     * Projection for geotrigger_sent; it has name instead of message and has no handler_type.
     */
    public static final String[] GEOTRIGGER_COLUMNS = {
        "campaign_id", "region_id", "match_id", "name", "data", "geofence_latitude",
        "geofence_longitude", "match_range", "region_type", "trigger",
        "dwelling_minutes", "trigger_properties", "date_sent", "date_opened", "match_payload"
    };

    /**
     * Columns copied during the version 26 rebuild. They leave out trigger_properties and
     * match_payload, so copied rows get NULL there.
     */
    public static final String[] NOTIFICATION_MIGRATION_COLUMNS = {
        "campaign_id", "region_id", "match_id", "message", "data", "geofence_latitude",
        "geofence_longitude", "match_range", "handler_type", "region_type", "trigger",
        "dwelling_minutes", "date_sent", "date_opened"
    };

    /**
     * Geotrigger counterpart of the list above, also without trigger_properties and match_payload.
     */
    public static final String[] GEOTRIGGER_MIGRATION_COLUMNS = {
        "campaign_id", "region_id", "match_id", "name", "data", "geofence_latitude",
        "geofence_longitude", "match_range", "region_type", "trigger",
        "dwelling_minutes", "date_sent", "date_opened"
    };

    public final DatabaseHelper helper;

    public SentNotificationStore(DatabaseHelper helper) {
        this.helper = helper;
        helper.addMigration(new SentTablesMigration());
    }

    /**
     * Sets date_opened on the row whose match_id matches. Since match_id is the primary key, at
     * most one row changes. An unknown id changes nothing, and any exception is discarded.
     */
    public void updateDateOpened(String table, String matchId, long dateOpened) {
        SQLiteDatabase database = helper.getDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("date_opened", dateOpened);
            database.update(table, values, "match_id = ?", new String[]{matchId});
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Removes every row of the named table. The name is concatenated into the SQL, so it is
     * expected to be one of the store's table names; errors are discarded.
     */
    public void deleteFromTable(String table) {
        SQLiteDatabase database = helper.getDatabase();
        try {
            database.execSQL("DELETE FROM " + table);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Gives None when no row has this match_id, otherwise the first row read. Exceptions here are
     * not caught and reach the caller, but the cursor is still closed in the finally block.
     */
    public Option<SentNotification> getSentNotification(String matchId) {
        SQLiteDatabase database = helper.getDatabase();
        Cursor cursor = database.query("notification_sent",
                NOTIFICATION_COLUMNS,
                "match_id = ?",
                new String[]{matchId},
                null, null, null);
        try {
            ArrayList result = new CursorWrapper(NOTIFICATION_COLUMNS, cursor)
                    .readAll(new SentNotificationReader());

            if (result.isEmpty()) {
                return None.getInstance();
            }
            return new Some<>((SentNotification) result.get(0));
        } finally {
            cursor.close();
        }
    }

    /**
     * Rows come back oldest first because they are ordered by date_sent ascending. Any failure,
     * including a row the reader cannot build, gives an empty list instead of a partial one.
     */
    public ArrayList<SentNotification> getAllSentNotifications() {
        SQLiteDatabase database = helper.getDatabase();
        try (Cursor cursor = database.query("notification_sent", NOTIFICATION_COLUMNS,
                        null, null, null, null, "date_sent")) {
            ArrayList<SentNotification> result = new CursorWrapper(NOTIFICATION_COLUMNS, cursor)
                    .readAll(new SentNotificationReader());

            return result;
        } catch (Exception e) {
            e.getMessage();
            return new ArrayList<>(0);
        }
    }

    /**
     * The limit "1" returns at most one row. With no ORDER BY, the row picked among several
     * matches is not defined by SQL. Unlike the list methods, exceptions propagate;
     * try-with-resources closes the cursor.
     */
    public Option<SentNotification> getSentNotificationForRegion(String campaignId, String regionId) {
        SQLiteDatabase database = helper.getDatabase();
        try (Cursor cursor = database.query("notification_sent",
                NOTIFICATION_COLUMNS,
                "region_id = ? and campaign_id = ? ",
                new String[]{regionId, campaignId},
                null, null, null, "1")) {
            ArrayList result = new CursorWrapper(NOTIFICATION_COLUMNS, cursor)
                    .readAll(new SentNotificationReader());

            if (result.isEmpty()) {
                return None.getInstance();
            }
            return new Some<>((SentNotification) result.get(0));
        }
    }

    /**
     * Builds a SentNotification from one row, reading columns by name in the order the constructor
     * takes them. A NULL date_opened becomes -1, and an empty or unparsable JSON column becomes an
     * empty map.
     */
    public static final class SentNotificationReader implements CursorWrapper.RowReader {
        @Override
        public SentNotification read(CursorWrapper r) {
            return new SentNotification(
                    r.getString("campaign_id"),
                    r.getString("region_id"),
                    r.getString("match_id"),
                    r.getString("message"),
                    r.getString("data"),
                    r.getDouble("geofence_latitude"),
                    r.getDouble("geofence_longitude"),
                    r.getInt("match_range"),
                    r.getString("handler_type"),
                    r.getString("region_type"),
                    r.getString("trigger"),
                    r.getInt("dwelling_minutes"),
                    parseMap(r.getString("trigger_properties")),
                    r.getLong("date_sent"),
                    r.cursor.isNull(r.getColumnIndex("date_opened")) ? -1 : r.getLong("date_opened"),
                    parseMap(r.getString("match_payload"))
            );
        }
    }

    /**
     * Same as getAllSentNotifications but for geotrigger_sent: oldest first, and an empty list on
     * any failure.
     */
    public ArrayList<SentGeotrigger> getAllSentGeotriggers() {
        SQLiteDatabase database = helper.getDatabase();
        try (Cursor cursor = database.query("geotrigger_sent", GEOTRIGGER_COLUMNS,
                        null, null, null, null, "date_sent")) {
            ArrayList<SentGeotrigger> result = new CursorWrapper(GEOTRIGGER_COLUMNS, cursor)
                    .readAll(new SentGeotriggerReader());

            return result;
        } catch (Exception e) {
            e.getMessage();
            return new ArrayList<>(0);
        }
    }

    /**
     * Unlike SentNotificationReader, it passes trigger properties before dwelling minutes.
     */
    public static final class SentGeotriggerReader implements CursorWrapper.RowReader {
        @Override
        public SentGeotrigger read(CursorWrapper r) {
            return new SentGeotrigger(
                    r.getString("campaign_id"),
                    r.getString("region_id"),
                    r.getString("match_id"),
                    r.getString("name"),
                    r.getString("data"),
                    r.getDouble("geofence_latitude"),
                    r.getDouble("geofence_longitude"),
                    r.getInt("match_range"),
                    r.getString("region_type"),
                    r.getString("trigger"),
                    parseMap(r.getString("trigger_properties")),
                    r.getInt("dwelling_minutes"),
                    r.getLong("date_sent"),
                    r.cursor.isNull(r.getColumnIndex("date_opened")) ? -1 : r.getLong("date_opened"),
                    parseMap(r.getString("match_payload"))
            );
        }
    }

    /**
     * Keeps the 100 match_ids with the latest date_sent and deletes every other row. Example:
     * after the 101st insert, the row with the oldest date_sent is removed. When rows at the
     * cut-off share a date_sent, which of them survive is not defined.
     */
    public void trimOldRows(SQLiteDatabase db, String table) {
        int maxStoredItems = 100;
        db.delete(table,
                "match_id NOT IN (SELECT match_id FROM " + table +
                        " ORDER BY date_sent DESC LIMIT " + maxStoredItems + ")",
                null);
    }

    /**
     * Writes one notification row and then trims the table. A duplicate match_id breaks the
     * primary key, so SQLiteDatabase.insert adds nothing and the earlier row stays; the trim still
     * runs.
     */
    public void insertNotification(FilterableNotification notification, long sentTimestamp) {
        SQLiteDatabase database = helper.getDatabase();
        try {
            ContentValues values = new ContentValues();

            values.put("campaign_id", notification.getCampaignId());
            // An empty region id is stored as NULL instead of an empty string.
            if (!notification.getRegionId().isEmpty()) {
                values.put("region_id", notification.getRegionId());
            } else {
                values.putNull("region_id");
            }
            values.put("match_id", notification.getMatchId());
            values.put("message", notification.getMessage());
            values.put("data", notification.getData());

            // NaN marks a missing coordinate and is stored as NULL.
            if (!Double.isNaN(notification.getGeofenceLatitude())) {
                values.put("geofence_latitude", notification.getGeofenceLatitude());
            } else {
                values.putNull("geofence_latitude");
            }

            if (!Double.isNaN(notification.getGeofenceLongitude())) {
                values.put("geofence_longitude", notification.getGeofenceLongitude());
            } else {
                values.putNull("geofence_longitude");
            }

            // -1 marks a missing match range and is stored as NULL.
            if (notification.getMatchRange() != -1) {
                values.put("match_range", notification.getMatchRange());
            } else {
                values.putNull("match_range");
            }

            values.put("handler_type", notification.getHandlerType());
            values.put("region_type", notification.getRegionType());
            values.put("trigger", notification.getTrigger());
            values.put("dwelling_minutes", notification.getDwellingMinutes());
            // toJson stores "" for an empty map, and parseMap reads "" back as an empty map.
            values.put("trigger_properties", toJson(notification.getTriggerProperties()));
            values.put("date_sent", sentTimestamp);
            // A new row counts as unopened; updateDateOpened fills this in later, and the readers
            // show NULL as -1.
            values.putNull("date_opened");
            values.put("match_payload", toJson(notification.getMatchPayload()));

            database.insert("notification_sent", null, values);
            // Trimming after each insert keeps the table bounded at about 100 rows.
            trimOldRows(database, "notification_sent");
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Mirrors insertNotification for geotrigger_sent. It stores name in place of message, has no
     * handler_type, and uses the same NULL sentinels and trim.
     */
    public void insertGeotrigger(Geotrigger geotrigger, long sentTimestamp) {
        SQLiteDatabase database = helper.getDatabase();
        try {
            ContentValues values = new ContentValues();

            values.put("campaign_id", geotrigger.getCampaignId());
            if (!geotrigger.getRegionId().isEmpty()) {
                values.put("region_id", geotrigger.getRegionId());
            } else {
                values.putNull("region_id");
            }
            values.put("match_id", geotrigger.getMatchId());
            values.put("name", geotrigger.getName());
            values.put("data", geotrigger.getData());

            if (!Double.isNaN(geotrigger.getGeofenceLatitude())) {
                values.put("geofence_latitude", geotrigger.getGeofenceLatitude());
            } else {
                values.putNull("geofence_latitude");
            }

            if (!Double.isNaN(geotrigger.getGeofenceLongitude())) {
                values.put("geofence_longitude", geotrigger.getGeofenceLongitude());
            } else {
                values.putNull("geofence_longitude");
            }

            if (geotrigger.getMatchRange() != -1) {
                values.put("match_range", geotrigger.getMatchRange());
            } else {
                values.putNull("match_range");
            }

            values.put("region_type", geotrigger.getRegionType());
            values.put("trigger", geotrigger.getTrigger());
            values.put("dwelling_minutes", geotrigger.getDwellingMinutes());
            values.put("trigger_properties", toJson(geotrigger.getTriggerProperties()));
            values.put("date_sent", sentTimestamp);
            values.putNull("date_opened");
            values.put("match_payload", toJson(geotrigger.getMatchPayload()));

            database.insert("geotrigger_sent", null, values);
            trimOldRows(database, "geotrigger_sent");
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Inverse of toJson. "" or text that does not parse gives an immutable empty map. A null raw
     * also gives an immutable empty map. Example: {"a":"1"} gives a map with a -> 1.
     */
    public static Map<String,String> parseMap(String raw) {
        // A null or empty string returns an immutable empty map, while a parsed object returns a
        // mutable HashMap, so callers should not rely on being able to modify the result.
        if (raw == null || raw.isEmpty()) {
            return Collections.emptyMap();
        }

        try {
            Map<String,String> map = new HashMap<>();

            JSONObject obj = new JSONObject(raw);
            Iterator i = obj.keys();
            while (i.hasNext()) {
                String key = (String) i.next();
                String value = obj.getString(key);
                map.put(key, value);
            }

            return map;
        } catch (JSONException e) {
            return Collections.emptyMap();
        }
    }

    /**
     * An empty map gives "" rather than "{}", which parseMap maps straight back to an empty map. A
     * null map throws NullPointerException; inside the insert methods this is caught and the row
     * is skipped.
     */
    public static String toJson(Map<String,String> map) {
        if (map.isEmpty()) {
            return "";
        } else {
            return new JSONObject(map).toString();
        }
    }

}
