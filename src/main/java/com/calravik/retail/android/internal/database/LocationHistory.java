/*
 * Keeps recent device locations in the locationhistory table and judges from them whether the
 * device is standing still. The constructor registers the table's schema with the helper and fixes
 * the sample window at 10. isStationary needs at least that many rows. It loads the 10 newest
 * through getRecentLocations and compares every pair of them.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Setting;
import com.calravik.retail.android.internal.helpers.GeoDistance;
import com.calravik.retail.android.internal.helpers.Preconditions;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class LocationHistory implements Setting {
    public final DatabaseHelper helper;
    public final Clock clock;
    public final int minSamples;
    /**
     * The number of rows required before any check, and also the number of locations compared.
     */
    public final int sampleSize;

    public LocationHistory(DatabaseHelper helper, Clock clock) {
        Preconditions.requireNonNull(helper);
        Preconditions.requireNonNull(clock);

        this.helper = helper;
        this.clock = clock;
        this.minSamples = 5;
        this.sampleSize = 10;

        this.helper.addMigration(new LocationHistorySchema());
    }

    // Stationary when each pair of recent samples lies within their combined accuracy.
    public final boolean isStationary() {
        long numEntries = DatabaseUtils.queryNumEntries(helper.getDatabase(), "locationhistory");

        // With fewer than 10 stored rows, the device is never reported stationary.
        if (numEntries < this.sampleSize) {
            return false;
        }

        List<Location> locations = this.getRecentLocations(this.sampleSize);

        boolean stationary = true;
        int i = 0;

        ListIterator<Location> outerLoop = locations.listIterator(locations.size());

        // Walks from the newest location backwards and compares each one with every newer
        // location. Each pair is compared once, which gives 45 pairs for 10 samples, and the walk
        // stops at the first pair that is too far apart.
        while (i < this.sampleSize && outerLoop.hasPrevious() && stationary) {
            Location outerLocation = outerLoop.previous();
            ListIterator<Location> innerLoop = locations.listIterator(locations.size());

            int j = 0;
            while (j < i && innerLoop.hasPrevious() && stationary) {
                Location innerLocation = innerLoop.previous();
                double distance = GeoDistance.haversine(
                        outerLocation.getLatitude(),
                        outerLocation.getLongitude(),
                        innerLocation.getLatitude(),
                        innerLocation.getLongitude());

                // For example, a distance of 30 with accuracies 20 and 15 passes, since 30 ≤ 35. A
                // distance of 40 fails and ends both loops.
                stationary = distance <= outerLocation.getAccuracy() + innerLocation.getAccuracy();
                j++;
            }
            i++;
        }
        return stationary;
    }

    public final List<Location> getRecentLocations(int numLocations) {
        SQLiteDatabase db = helper.getDatabase();

        List<Location> locations = new LinkedList<Location>();

        // Rows are fetched newest first by rowid, up to the limit. They are then reversed, so the
        // returned list runs from oldest to newest.
        try(Cursor cursor =
                db.query("locationhistory", new String[] { "timestamp", "latitude", "longitude",
                                "accuracy" }, null, null, null, null, "rowid DESC", "" +
                        numLocations)) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Location location = new Location("SQLite");
                    location.setTime(cursor.getLong(0));
                    location.setLatitude(cursor.getDouble(1));
                    location.setLongitude(cursor.getDouble(2));
                    location.setAccuracy(cursor.getFloat(3));
                    locations.add(location);
                    cursor.moveToNext();
                }
            }
            Collections.reverse(locations);
        }
        return locations;
    }
}
