/*
 * Defines the schema of notification_sent and geotrigger_sent, both keyed by match_id. create
 * drops both tables and builds the current layout. upgrade applies steps according to the old
 * version: below 17 both tables are recreated empty, and below 26 each is rebuilt through a
 * temporary table that copies only the older columns. A database older than 17 goes through both
 * steps, and the second one copies the tables that were just emptied. The table definitions appear
 * three times here and must stay consistent with the column lists in SentNotificationStore.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public final class SentTablesMigration implements Migration2 {
    @Override
    public void create(SQLiteDatabase db) {
        // Dropping first lets create run even when the tables already exist; any rows in them are
        // lost.
        db.execSQL("DROP TABLE IF EXISTS notification_sent;");
        db.execSQL("DROP TABLE IF EXISTS geotrigger_sent;");
        // Nullable columns are exactly the ones the store may write as NULL: region, coordinates,
        // range, JSON maps and date_opened.
        db.execSQL("CREATE TABLE notification_sent(" +
                "match_id TEXT PRIMARY KEY, " +
                "campaign_id TEXT NOT NULL, " +
                "region_id TEXT, " +
                "message TEXT NOT NULL, " +
                "data TEXT NOT NULL, " +
                "geofence_latitude DOUBLE, " +
                "geofence_longitude DOUBLE, " +
                "match_range INTEGER, " +
                "handler_type TEXT NOT NULL, " +
                "region_type TEXT NOT NULL, " +
                "trigger TEXT NOT NULL, " +
                "dwelling_minutes INT NOT NULL, " +
                "trigger_properties TEXT, " +
                "date_sent INTEGER NOT NULL, " +
                "date_opened INTEGER, " +
                "match_payload TEXT" +
                ")");
        // Same layout as notification_sent but with name instead of message and no handler_type.
        db.execSQL("CREATE TABLE geotrigger_sent(" +
                "match_id TEXT PRIMARY KEY, " +
                "campaign_id TEXT NOT NULL, " +
                "region_id TEXT, " +
                "name TEXT NOT NULL, " +
                "data TEXT NOT NULL, " +
                "geofence_latitude DOUBLE, " +
                "geofence_longitude DOUBLE, " +
                "match_range INTEGER, " +
                "region_type TEXT NOT NULL, " +
                "trigger TEXT NOT NULL, " +
                "dwelling_minutes INT NOT NULL, " +
                "trigger_properties TEXT, " +
                "date_sent INTEGER NOT NULL, " +
                "date_opened INTEGER NULL, " +
                "match_payload TEXT " +
                ")");
    }

    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion) {

        // Databases older than version 17 keep no sent records; both tables are rebuilt empty with
        // the full current layout.
        if (oldVersion < 17) {
            db.execSQL("DROP TABLE IF EXISTS notification_sent;");
            db.execSQL("DROP TABLE IF EXISTS geotrigger_sent;");
            db.execSQL("CREATE TABLE notification_sent(" +
                    "match_id TEXT PRIMARY KEY, " +
                    "campaign_id TEXT NOT NULL, " +
                    "region_id TEXT, " +
                    "message TEXT NOT NULL, " +
                    "data TEXT NOT NULL, " +
                    "geofence_latitude DOUBLE, " +
                    "geofence_longitude DOUBLE, " +
                    "match_range INTEGER, " +
                    "handler_type TEXT NOT NULL, " +
                    "region_type TEXT NOT NULL, " +
                    "trigger TEXT NOT NULL, " +
                    "dwelling_minutes INT NOT NULL, " +
                    "trigger_properties TEXT, " +
                    "date_sent INTEGER NOT NULL, " +
                    "date_opened INTEGER, " +
                    "match_payload TEXT" +
                    ")");
            db.execSQL("CREATE TABLE geotrigger_sent(" +
                    "match_id TEXT PRIMARY KEY, " +
                    "campaign_id TEXT NOT NULL, " +
                    "region_id TEXT, " +
                    "name TEXT NOT NULL, " +
                    "data TEXT NOT NULL, " +
                    "geofence_latitude DOUBLE, " +
                    "geofence_longitude DOUBLE, " +
                    "match_range INTEGER, " +
                    "region_type TEXT NOT NULL, " +
                    "trigger TEXT NOT NULL, " +
                    "dwelling_minutes INT NOT NULL, " +
                    "trigger_properties TEXT, " +
                    "date_sent INTEGER NOT NULL, " +
                    "date_opened INTEGER NULL, " +
                    "match_payload TEXT " +
                    ")");
        }

        // Databases from version 17 to 25 are rebuilt table by table. Each step creates a temp
        // table, copies the migration columns, drops the old table and renames the temp one, so
        // existing rows survive with trigger_properties and match_payload set to NULL.
        if (oldVersion < 26) {
            db.execSQL("CREATE TABLE geotrigger_sent_tmp(" +
                    "match_id TEXT PRIMARY KEY, " +
                    "campaign_id TEXT NOT NULL, " +
                    "region_id TEXT, " +
                    "name TEXT NOT NULL, " +
                    "data TEXT NOT NULL, " +
                    "geofence_latitude DOUBLE, " +
                    "geofence_longitude DOUBLE, " +
                    "match_range INTEGER, " +
                    "region_type TEXT NOT NULL, " +
                    "trigger TEXT NOT NULL, " +
                    "dwelling_minutes INT NOT NULL, " +
                    "trigger_properties TEXT, " +
                    "date_sent INTEGER NOT NULL, " +
                    "date_opened INTEGER NULL," +
                    "match_payload TEXT " +
                    ")");

            // The same joined list, for example "campaign_id, region_id, ...", is used for both
            // INSERT and SELECT, so the columns line up by position.
            String columns = TextUtils.join(", ", SentNotificationStore.GEOTRIGGER_MIGRATION_COLUMNS);

            db.execSQL("INSERT INTO geotrigger_sent_tmp( " + columns +
                    " ) " + "SELECT " + columns +
                    " FROM geotrigger_sent");

            // The drop must come after the copy, or the rows would be lost; the rename then gives
            // the temp table the original name.
            db.execSQL("DROP TABLE IF EXISTS geotrigger_sent");

            db.execSQL("ALTER TABLE geotrigger_sent_tmp RENAME TO geotrigger_sent");

            // The same rebuild for notification_sent, whose layout adds handler_type and uses
            // message instead of name.
            db.execSQL("CREATE TABLE notification_sent_tmp(" +
                    "match_id TEXT PRIMARY KEY, " +
                    "campaign_id TEXT NOT NULL, " +
                    "region_id TEXT, " +
                    "message TEXT NOT NULL, " +
                    "data TEXT NOT NULL, " +
                    "geofence_latitude DOUBLE, " +
                    "geofence_longitude DOUBLE, " +
                    "match_range INTEGER, " +
                    "handler_type TEXT NOT NULL, " +
                    "region_type TEXT NOT NULL, " +
                    "trigger TEXT NOT NULL, " +
                    "dwelling_minutes INT NOT NULL, " +
                    "trigger_properties TEXT, " +
                    "date_sent INTEGER NOT NULL, " +
                    "date_opened INTEGER," +
                    "match_payload TEXT" +
                    ")");

            // The notification list includes handler_type, which the geotrigger list does not.
            columns = TextUtils.join(", ", SentNotificationStore.NOTIFICATION_MIGRATION_COLUMNS);

            db.execSQL("INSERT INTO notification_sent_tmp( " + columns + ") " +
                    "SELECT " + columns +
                    " FROM notification_sent");

            db.execSQL("DROP TABLE IF EXISTS notification_sent");

            // After the rename, readers that expect the full NOTIFICATION_COLUMNS projection find
            // all of its columns.
            db.execSQL("ALTER TABLE notification_sent_tmp RENAME TO notification_sent");
        }
    }
}
