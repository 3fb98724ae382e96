/*
 * Records when notifications were opened and answers whether one was opened within the last ten
 * minutes. markOpened inserts a row. isOpenedRecently first purges rows older than the window,
 * then looks up the id.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.di.StringBuilders;
import com.calravik.retail.android.internal.api.Sink;

import java.util.Date;

public final class NotificationOpenedStore implements Sink {
    public final DatabaseHelper databaseHelper;
    public final long windowMillis;

    public NotificationOpenedStore(DatabaseHelper database) {
        this.databaseHelper = database;
        this.windowMillis = 10 * 60 * 1000; // 10 minutes
        database.addMigration(new OpenedNotificationsMigration());
    }

    public void markOpened(String notificationId, Date date) {
        SQLiteDatabase db = databaseHelper.getDatabase();
        try {
            final ContentValues cv = new ContentValues();
            cv.put("id", notificationId);
            cv.put("time", date.getTime());

            // id is the primary key, so a second mark for the same id is rejected and the first
            // open time is kept.
            db.insert("notifications_opened", null, cv);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public boolean isOpenedRecently(String notificationId, Date now) {
        SQLiteDatabase db = databaseHelper.getDatabase();
        // Remove old notifications
        db.delete("notifications_opened",
                "time < ?",
                new String[]{ StringBuilders.newStringBuilder("").append(now.getTime() - windowMillis).toString() });

        final boolean result;
        // With now at 1,000,000 ms the cutoff is 400,000, so a row stamped 350,000 has just been
        // deleted and the id reads as not opened.
        try (Cursor cursor = db.query(
                "notifications_opened",
                new String[]{ "id" },
                "id = ?",
                new String[]{ notificationId },
                null, null, null)) {
            result = cursor != null && cursor.getCount() > 0;
        }

        return result;
    }
}
