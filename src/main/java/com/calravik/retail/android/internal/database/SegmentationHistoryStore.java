/*
 * Logs each time a segmentation id is recorded, and counts how many records of each id fall within
 * that id's interval. countRecentSegmentations builds one SELECT per property, joins them with
 * UNION ALL and runs them as a single query. recordSegmentations inserts one row per id, all with
 * the same timestamp.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.SegmentationProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SegmentationHistoryStore {
    public static final int VERSION = 0;

    public final DatabaseHelper database;

    public SegmentationHistoryStore(DatabaseHelper database) {
        this.database = database;
    }

    public Map<String, Integer> countRecentSegmentations(Collection<SegmentationProperty> properties, long now) {
        List<String> statementArgs = new ArrayList<>(properties.size() * 2);

        final StringBuilder queryBuilder = new StringBuilder();
        int i = 1;
        for (SegmentationProperty prop : properties) {
            // An interval of 3600 seconds with now at 10,000,000 ms gives a cutoff of 6,400,000,
            // so only rows stamped later are counted.
            long intervalMillis = prop.intervalSeconds.getOrElse(0) * 1000L; // convert seconds to millis
            queryBuilder
                    .append("SELECT segmentation_id, count(*) FROM ")
                    .append("notification_segmentation_history")
                    .append(" WHERE segmentation_id=? AND timestamp > ? GROUP BY segmentation_id");

            statementArgs.add(prop.key);
            statementArgs.add(Long.toString(now - intervalMillis));

            // The counter places UNION ALL between the queries but not after the last one.
            if (i < properties.size()) {
                queryBuilder.append(" UNION ALL ");
                i += 1;
            }
        }

        HashMap<String, Integer> countMap = new HashMap<>(properties.size());
        String[] argArray = new String[statementArgs.size()];
        Cursor cursor = database.getDatabase().rawQuery(queryBuilder.toString(), statementArgs.toArray(argArray));
        //noinspection TryFinallyCanBeTryWithResources
        try {
            while (cursor.moveToNext()) {
                // An id with no rows in its window produces no row and stays absent from the map,
                // and a key listed twice keeps the last count read.
                countMap.put(cursor.getString(0), cursor.getInt(1));
            }
        } finally {
            cursor.close();
        }

        return countMap;
    }

    /**
     * Record a set of segmentation ids.
     */
    public void recordSegmentations(List<String> segmentationIds, long timeMillis) {
        SQLiteDatabase db = database.getDatabase();
        for (String sid : segmentationIds) {
            ContentValues cv = new ContentValues();
            cv.put("segmentation_id", sid);
            cv.put("timestamp", timeMillis);

            db.insert("notification_segmentation_history", null, cv);
        }
    }
}
