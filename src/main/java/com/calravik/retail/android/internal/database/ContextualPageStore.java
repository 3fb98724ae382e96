/*
 * Stores contextual pages in one SQLite table and reads back the newest one. The constructor
 * registers a migration with the shared DatabaseHelper. That registration must happen before the
 * helper first opens the database, because migrations only run when that open finds an older
 * stored version. getLatestPage then reads through the same helper and turns the top row into an
 * EventRecord.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.EventRecord;
import com.calravik.retail.android.internal.api.Observer;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import org.json.JSONException;

public final class ContextualPageStore implements Observer {

    public static final int SCHEMA_ID = 0;

    public final DatabaseHelper database;

    public ContextualPageStore(DatabaseHelper database) {
        this.database = database;

        registerMigrations(database);
    }


    public static void registerMigrations(DatabaseHelper database) {
        database.addMigration(new Migration2() {
            @Override
            public void create(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS contextual_page;");
                db.execSQL("CREATE TABLE IF NOT EXISTS contextual_page ("
                        + "data TEXT NOT NULL, "
                        + "region_type TEXT NOT NULL, "
                        + "timestamp INTEGER, "
                        + "notification_id TEXT, "
                        + "match_payload TEXT"
                        + ")");
            }

            @Override
            public void upgrade(SQLiteDatabase db, int currentVersion) {
                // Databases older than version 29 lose every stored page here, because the table
                // is dropped and rebuilt rather than altered.
                if (currentVersion < 29) {
                    db.execSQL("DROP TABLE IF EXISTS contextual_page;");
                    db.execSQL("CREATE TABLE IF NOT EXISTS contextual_page ("
                            + "data TEXT NOT NULL, "
                            + "region_type TEXT NOT NULL, "
                            + "timestamp INTEGER, "
                            + "notification_id TEXT, "
                            + "match_payload TEXT"
                            + ")");
                }
            }
        });
    }

    // Get the most recent contextual page
    public Option<EventRecord> getLatestPage() {
        SQLiteDatabase db = database.getDatabase();

        // Sorting by timestamp descending with LIMIT 1 keeps at most one row, and the column order
        // in the SELECT fixes the indexes 0 to 4 read below.
        try (Cursor cursor = db.rawQuery(
                "SELECT data, region_type, timestamp, notification_id, match_payload FROM contextual_page order by timestamp desc  LIMIT 1",
                null
        )) {
            try {
                if (cursor.moveToFirst()) {
                    return new Some<>(new EventRecord(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getLong(2),
                            cursor.getString(3),
                            BaseTable.parseMap(cursor.getString(4))
                    ));
                } else {
                    // An empty table gives None rather than null.
                    return None.getInstance();
                }
            } catch (JSONException e) {
                // A match_payload that does not parse as JSON is rethrown as an unchecked
                // exception, and the try-with-resources still closes the cursor.
                throw new IllegalArgumentException("Marshalling error", e);
            }
        }
    }
}
