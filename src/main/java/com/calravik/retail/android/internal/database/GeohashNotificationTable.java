/*
 * Gives access to the geohash_notification table. Its constructor compiles, once, a statement that
 * inserts one geohash id and notification id pair.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class GeohashNotificationTable extends BaseTable {
    public static final int VERSION = 0;

    public final SQLiteStatement insertStatement;

    public GeohashNotificationTable(SQLiteDatabase db) {
        super(db);
        // SQLite can only compile this statement once the table exists.
        this.insertStatement = db.compileStatement("INSERT INTO geohash_notification(geohashid" +
                ", notificationid) " +
                "VALUES (?, ?)");
    }

    @Override
    public final String getTableName() {
        return "geohash_notification";
    }
}
