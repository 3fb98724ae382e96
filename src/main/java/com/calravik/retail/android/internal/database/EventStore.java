/*
 * Stores events in an "events" SQLite table, with the type, a formatted date string and the extras
 * as JSON. The constructor registers the table's migration with the helper. addEvent inserts one
 * row and then trims location and error events to fixed caps. getEvents reads every row back into
 * a set. Dates are written and parsed with the same zero-padded millisecond pattern, so their text
 * order matches time order, which trimming relies on.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.api.Trigger;
import com.calravik.retail.android.internal.di.StringBuilders;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public final class EventStore implements Trigger {
    public final DatabaseHelper helper;

    public EventStore(DatabaseHelper helper) {
        this.helper = helper;
        helper.addMigration(new EventsMigration());
    }

    public final Set<Event> getEvents() {
        // A new formatter per call means concurrent calls share no SimpleDateFormat state.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
        SQLiteDatabase db = helper.getDatabase();
        try(Cursor cursor = db.query("events", new String[] {"id", "type", "date", "extra"}, null, null, null, null, null)) {
            if(!cursor.moveToFirst()) {
                return Collections.emptySet();
            }

            Set<Event> events = new HashSet<Event>();
            while (!cursor.isAfterLast()) {
                Map<String, String> extra;
                // A NULL extra column, which addEvent writes for events without extras, becomes an
                // empty mutable map.
                if (cursor.isNull(3)) {
                    extra = new HashMap<String, String>();
                } else {
                    extra = BaseTable.parseMap(cursor.getString(3));
                }

                String id = cursor.getString(0);
                String type = cursor.getString(1);
                String dateStr = cursor.getString(2);

                events.add(new Event(
                        id,
                        type,
                        dateFormat.parse(dateStr),
                        extra
                ));
                cursor.moveToNext();
            }
            return events;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Marshalling error", e);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unable to parse date", e);
        }

    }

    public final void addEvent(Event event) {
        Map<String, String> extra = event.getExtra();
        // For debug log entries, the stored contents are replaced by their length, for example
        // "(1500 chars)" for a 1500-character log. The map is copied first, so the caller's event
        // keeps its full text.
        if("debuglog_entry".equals(event.getType()) && event.getExtra().containsKey("contents")) {
            extra = new HashMap<String, String>(extra);

            int logsize = ((String) event.getExtra().get("contents")).length();
            extra.put("contents", StringBuilders.newStringBuilder("(").append(logsize).append(" chars)").toString());
        }
        event.getType();

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
        SQLiteDatabase db;

        db = this.helper.getDatabase();

        ContentValues values = new ContentValues();
        values.put("id", event.getId());
        values.put("type", event.getType());
        values.put("date", dateFormat.format(event.getTime()));

        if (event.getExtra().isEmpty()) {
            values.putNull("extra");
        } else {
            try {
                values.put("extra", BaseTable.toJson(extra));
            } catch (JSONException e) {
                throw new IllegalArgumentException("Event marshalling error", e);
            }
        }

        db.insert("events", null, values);

        // Trim entries
        if ("location".equals(event.getType())) {
            // Trimming runs after the insert, so the new row counts toward the cap of 2000
            // location rows or 30 error rows.
            trimEvents("location", 2000, db);
        }
        if ("error".equals(event.getType())) {
            trimEvents("error", 30, db);
        }
    }

    /**
     * Deletes every row of the given type except the maxEntries rows with the latest date strings.
     * The outer type filter keeps other types untouched. For example, with a cap of 30 and 31
     * error rows, only the oldest error row is removed.
     */
    public final void trimEvents(String eventType, int maxEntries, SQLiteDatabase db) {
        db.delete("events",
                "id NOT IN(SELECT id FROM events WHERE type = ? ORDER BY date DESC LIMIT ?) AND type = ?", new String[] {
                        eventType, Integer.toString(maxEntries), eventType
                });
    }
}
