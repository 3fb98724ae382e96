/*
 * Keeps an index on timespan.campaignid. create rebuilds it, and upgrade rebuilds it only for
 * databases older than version 24. Each CREATE INDEX is preceded by a drop because CREATE INDEX
 * has no IF NOT EXISTS here, and the timespan table must already exist.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public final class TimespanIndexMigration implements Migration2 {
    @Override
    public void create(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS timespan_campaign_idx");
        db.execSQL("CREATE INDEX timespan_campaign_idx ON timespan(campaignid)");
    }

    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 24) {
            db.execSQL("DROP INDEX IF EXISTS timespan_campaign_idx");
            db.execSQL("CREATE INDEX timespan_campaign_idx ON timespan(campaignid)");
        }
    }
}
