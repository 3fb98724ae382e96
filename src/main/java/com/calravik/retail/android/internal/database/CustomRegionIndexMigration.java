/*
 * Builds an index on custom_region_fields by notificationid, dropping any existing one first, and
 * rebuilds it for databases below version 24.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public final class CustomRegionIndexMigration implements Migration2 {
    @Override
    public void create(final SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS custom_region_fields_notification_idx");
        // CREATE INDEX fails if custom_region_fields does not exist yet, so the migration that
        // creates that table must be registered earlier.
        db.execSQL("CREATE INDEX custom_region_fields_notification_idx ON custom_region_fields(notificationid)");
    }

    @Override
    public void upgrade(final SQLiteDatabase db, final int currentVersion) {
        if (currentVersion < 24) {
            db.execSQL("DROP INDEX IF EXISTS custom_region_fields_notification_idx");
            db.execSQL("CREATE INDEX custom_region_fields_notification_idx ON custom_region_fields(notificationid)");
        }
    }
}
