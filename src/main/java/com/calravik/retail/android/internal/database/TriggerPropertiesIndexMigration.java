/*
 * Keeps an index on trigger_properties.notificationid. create always rebuilds it, and upgrade
 * rebuilds it only when the old version is below 24. Dropping first matters because CREATE INDEX
 * has no IF NOT EXISTS, and the trigger_properties table must already exist.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public final class TriggerPropertiesIndexMigration implements Migration2 {
    @Override
    public void create(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS trigger_properties_notification_idx");
        db.execSQL("CREATE INDEX trigger_properties_notification_idx ON trigger_properties(notificationid)");
    }

    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 24) {
            db.execSQL("DROP INDEX IF EXISTS trigger_properties_notification_idx");
            db.execSQL("CREATE INDEX trigger_properties_notification_idx ON trigger_properties(notificationid)");
        }
    }
}
