/*
 * Creates the notifications_opened table, with one row per notification id and its open time.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public final class OpenedNotificationsMigration implements Migration2 {

    @Override
    public void create(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS notifications_opened;");
        db.execSQL("CREATE TABLE notifications_opened (id VARCHAR (255) NOT NULL PRIMARY KEY, time INTEGER NOT NULL)");
    }

    @Override
    public void upgrade(final SQLiteDatabase db, final int currentVersion) {
        // Databases below version 6 get the table rebuilt empty, which discards any stored open
        // times.
        if (currentVersion < 6) {
            db.execSQL("DROP TABLE IF EXISTS notifications_opened;");
            db.execSQL("CREATE TABLE notifications_opened (id VARCHAR (255) NOT NULL PRIMARY KEY, time INTEGER NOT NULL)");
        }
    }
}
