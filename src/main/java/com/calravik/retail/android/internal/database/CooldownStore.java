/*
 * Keeps the last match time for each cooldown group in the cooldown table, and registers that
 * table's migration when it is constructed. getLastMatchTimestamp reads the single row for a
 * group, and putLastMatchTimestamp overwrites it, so a group only ever holds its latest value.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calravik.retail.android.internal.api.Callback2;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

public final class CooldownStore implements Callback2 {

    public final DatabaseHelper databaseHelper;

    public CooldownStore(DatabaseHelper database) {
        this.databaseHelper = database;
        database.addMigration(new CooldownMigration());
    }


    public Option<Long> getLastMatchTimestamp(String cooldownGroup) {
        SQLiteDatabase db = databaseHelper.getDatabase();
        try (Cursor cursor = db.query(
                "cooldown",
                new String[]{ "last_match_timestamp" },
                "cooldown_group = ?",
                new String[]{ cooldownGroup },
                null, null, null)) {

            // A group that was never stored yields None.
            if (cursor.moveToFirst()) {
                return new Some<>(cursor.getLong(0));
            }

            return None.getInstance();
        }
    }

    public void putLastMatchTimestamp(String cooldownGroup, long timestampMillis) {
        // Opening the database sits outside the try, so its failures still reach the caller, while
        // write errors are only logged.
        SQLiteDatabase db = databaseHelper.getDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("cooldown_group", cooldownGroup);
            cv.put("last_match_timestamp", timestampMillis);

            // replace removes any row with the same cooldown_group key before inserting, so
            // writing group A at 500 and then at 900 leaves 900.
            db.replace("cooldown", null, cv);
        } catch (Exception e) {
            Log.e("CooldownStore", "Failed to store cooldown timestamp for " + cooldownGroup, e);
        }
    }
}
