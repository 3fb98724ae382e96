/*
 * Creates the events table by dropping it and rebuilding it with a unique index on id and a plain
 * index on type. upgrade does nothing, so older databases keep the events table they already have.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public final class EventsMigration implements Migration2 {

    @Override
    public void create(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS events;");
        db.execSQL("CREATE TABLE events (" +
                " id TEXT, " +
                " type TEXT, " +
                "date TEXT, " +
                "extra TEXT" +
                " )");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS events_remote_id_idx ON events(id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS events_type_idx ON events(type)");
    }

    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion) {

    }
}
