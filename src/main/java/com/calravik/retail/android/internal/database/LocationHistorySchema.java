/*
 * Defines the locationhistory table of timestamp, latitude, longitude and accuracy. create always
 * leaves an empty table. upgrade does the same only for databases older than version 2, so stored
 * rows survive later upgrades.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public final class LocationHistorySchema implements Migration2 {
    @Override
    public final void create(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS locationhistory;");
        db.execSQL("CREATE TABLE locationhistory ( timestamp INTEGER, latitude REAL, longitude REAL, accuracy INTEGER);");
    }

    @Override
    public final void upgrade(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 2) {
            db.execSQL("DROP TABLE IF EXISTS locationhistory;");
            db.execSQL("CREATE TABLE locationhistory ( timestamp INTEGER, latitude REAL, longitude REAL, accuracy INTEGER);");
        }
    }
}
