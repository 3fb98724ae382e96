/*
 * Builds the notification table with 23 columns and two indexes, a unique one on id and one on the
 * beacon triple, and brings older databases up to that shape. upgrade checks three thresholds in
 * order and runs every step that matches. A database at version 20 is therefore recreated, copied
 * through a temporary table and then reindexed.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public final class NotificationMigration implements Migration2 {

    @Override
    public void create(SQLiteDatabase db) {
        // Dropping the indexes and the table first lets create run on a database that already has
        // them, which upgrade relies on when it calls create.
        db.execSQL("DROP INDEX IF EXISTS notification_id_idx");
        db.execSQL("DROP INDEX IF EXISTS notification_beacon_uuid_idx");
        db.execSQL("DROP TABLE IF EXISTS notification;");
        db.execSQL("CREATE TABLE IF NOT EXISTS notification ("
                + "id INTEGER NOT NULL PRIMARY KEY, "
                + "campaignid integer NOT NULL, "
                + "geofence_id varchar, "
                + "latitude real, "
                + "longitude real, "
                + "match_range integer, "
                + "match_range_lat real, "
                + "match_range_long real, "
                + "offered boolean, "
                + "delete_after_match boolean, "
                + "opening_hours_mon integer, "
                + "opening_hours_tue integer, "
                + "opening_hours_wed integer, "
                + "opening_hours_thu integer, "
                + "opening_hours_fri integer, "
                + "opening_hours_sat integer, "
                + "opening_hours_sun integer, "

                + "beacon_uuid varchar, "
                + "beacon_major_id integer, "
                + "beacon_minor_id integer, "
                + "region_label varchar, "
                + "is_polygon boolean, "
                + "is_external_region boolean " +
                ");");

        db.execSQL("CREATE UNIQUE INDEX notification_id_idx ON notification(id)");
        db.execSQL("CREATE INDEX notification_beacon_uuid_idx ON notification(beacon_uuid, beacon_major_id, beacon_minor_id)");
    }

    @Override
    public void upgrade(SQLiteDatabase database, int version) {
        // Below version 24, the older tables with other names are removed, and recreating the
        // table discards all notification data.
        if (version < 24) {
            database.execSQL("DROP TABLE IF EXISTS notifications");
            database.execSQL("DROP TABLE IF EXISTS beacons");
            create(database);
        }

        if (version < 25) {
            // The temporary table repeats create's column list in the same order, because the
            // SELECT * copy below fills columns by position; a column added to one list must be
            // added to the other.
            database.execSQL("CREATE TABLE IF NOT EXISTS notification_tmp ("
                    + "id INTEGER NOT NULL PRIMARY KEY, "
                    + "campaignid integer NOT NULL, "
                    + "geofence_id varchar, "
                    + "latitude real, "
                    + "longitude real, "
                    + "match_range integer, "
                    + "match_range_lat real, "
                    + "match_range_long real, "
                    + "offered boolean, "
                    + "delete_after_match boolean, "
                    + "opening_hours_mon integer, "
                    + "opening_hours_tue integer, "
                    + "opening_hours_wed integer, "
                    + "opening_hours_thu integer, "
                    + "opening_hours_fri integer, "
                    + "opening_hours_sat integer, "
                    + "opening_hours_sun integer, "

                    + "beacon_uuid varchar, "
                    + "beacon_major_id integer, "
                    + "beacon_minor_id integer, "
                    + "region_label varchar, "
                    + "is_polygon boolean, "
                    + "is_external_region boolean " +
                    ");");

            // copy old data over
            database.execSQL("INSERT INTO notification_tmp SELECT * FROM notification");

            database.execSQL("DROP INDEX IF EXISTS notification_id_idx");
            database.execSQL("DROP TABLE IF EXISTS notification");
            // Dropping the old table also removed its beacon index, and only the id index is
            // rebuilt here; the version 30 step, which always follows, restores the beacon index.
            database.execSQL("ALTER TABLE notification_tmp RENAME TO notification");
            database.execSQL("CREATE UNIQUE INDEX notification_id_idx ON notification(id)");
        }

        // A database at version 29 skips the two steps above and only has both indexes rebuilt.
        if (version < 30) {
            database.execSQL("DROP INDEX IF EXISTS notification_id_idx");
            database.execSQL("CREATE UNIQUE INDEX notification_id_idx ON notification(id)");
            database.execSQL("DROP INDEX IF EXISTS notification_beacon_uuid_idx");
            database.execSQL("CREATE INDEX notification_beacon_uuid_idx ON notification(beacon_uuid, beacon_major_id, beacon_minor_id)");
        }
    }
}
