/*
 * Creates the cooldown table, keyed by cooldown group so that each group holds one last-match
 * timestamp.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public final class CooldownMigration implements Migration2 {
    @Override
    public void create(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS cooldown;");
        db.execSQL("CREATE TABLE cooldown ( "
                + "cooldown_group TEXT PRIMARY KEY, "
                + "last_match_timestamp INTEGER);");
    }

    @Override
    public void upgrade(final SQLiteDatabase db, final int currentVersion) {
        // Only databases below version 8 get the table rebuilt, which discards their stored
        // timestamps.
        if (currentVersion < 8) {
            db.execSQL("DROP TABLE IF EXISTS cooldown;");
            db.execSQL("CREATE TABLE cooldown ( " +
                    "cooldown_group TEXT PRIMARY KEY, " +
                    "last_match_timestamp INTEGER);");
        }
    }
}
