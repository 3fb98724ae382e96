/*
 * Defines the geohash_notification join table, which links geohash ids to notification ids and
 * cascades deletes from either parent table. It also adds an index on each column. create drops
 * the indexes and the table before rebuilding them, so it also works as a reset.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public final class GeohashNotificationSchema implements Migration2 {
    @Override
    public final void create(SQLiteDatabase db) {
        int version = GeohashNotificationTable.VERSION;
        db.execSQL("DROP INDEX IF EXISTS geohash_notification_geohashid_idx");
        db.execSQL("DROP INDEX IF EXISTS geohash_notification_notification_idx");
        db.execSQL("DROP TABLE IF EXISTS geohash_notification;");
        db.execSQL("CREATE TABLE IF NOT EXISTS geohash_notification (geohashid integer(5) NOT NULL, notificationid integer(8) NOT NULL, PRIMARY KEY (geohashid, notificationid), FOREIGN KEY(geohashid) REFERENCES geohash(id) ON DELETE Cascade, FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)");
        db.execSQL("CREATE INDEX geohash_notification_geohashid_idx ON geohash_notification(geohashid)");
        db.execSQL("CREATE INDEX geohash_notification_notification_idx ON geohash_notification(notificationid)");
    }

    @Override
    public final void upgrade(SQLiteDatabase db, int oldVersion) {
        // Schemas before version 24 used the notifications and beacons tables
        if (oldVersion < 24) {
            // These drops are followed by create, which rebuilds the join table empty. Any
            // existing pairs are lost. Databases at version 24 or later skip all of this.
            db.execSQL("DROP TABLE IF EXISTS notifications");
            db.execSQL("DROP TABLE IF EXISTS beacons");
            create(db);
        }
    }
}
