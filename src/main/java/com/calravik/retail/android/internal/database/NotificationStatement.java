/*
 * Writes and removes rows of the notification table. It keeps a precompiled 23-column insert whose
 * placeholders follow the column list by position, plus the geohash, custom-region and
 * trigger-property helpers it is given. deleteNotifications removes notifications matched by
 * campaign server id and geofence id, in batches. bindNullableLong maps 0 to SQL NULL when
 * binding.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NotificationStatement extends BaseTable {

    public static final int VERSION = 0;

    public final SQLiteStatement insertStatement;

    public final GeohashNotificationTable geohashNotificationTable;
    public final CustomRegionFieldsTable regionFieldsTable;
    public final TriggerPropertiesTable triggerPropertiesTable;

    public NotificationStatement(SQLiteDatabase database, GeohashNotificationTable converter,
            CustomRegionFieldsTable regionConverter, TriggerPropertiesTable segmentationConverter) {
        super(database);
        this.geohashNotificationTable = converter;
        this.regionFieldsTable = regionConverter;
        insertStatement = database.compileStatement("INSERT INTO notification" +
                        "(id, campaignid, geofence_id, latitude, longitude, match_range, "
                        + "match_range_lat, match_range_long, offered, delete_after_match, opening_hours_mon, "
                        + "opening_hours_tue, opening_hours_wed, opening_hours_thu, "
                        + "opening_hours_fri, opening_hours_sat, opening_hours_sun, "
                        + "beacon_uuid, beacon_major_id, beacon_minor_id, region_label, is_polygon, "
                        + "is_external_region )"
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        this.triggerPropertiesTable = segmentationConverter;
    }

    public void deleteNotifications(String[][] idPairs) {
        // An empty array issues no SQL, since the WHERE clause would have no terms.
        if (idPairs.length == 0) {
            return;
        }

        // More than 20 pairs are split into recursive calls of at most 20 pairs each, which keeps
        // each statement to 40 bound arguments; 45 pairs become calls with 20, 20 and 5.
        if (idPairs.length > 20) {
            for (int i = 0; i < idPairs.length; i += 20) {
                deleteNotifications(
                        Arrays.copyOfRange(idPairs, i, i + Math.min(20, idPairs.length - i)));
            }
            return;
        }

        StringBuilder queryBuilder = new StringBuilder()
                .append("DELETE FROM ")
                .append(getTableName())
                .append(" WHERE ");

        List<String> argumentBuilder = new ArrayList<>(idPairs.length * 2);

        for (int i = 0; i < idPairs.length; i++) {
            // Each pair holds the campaign's server id first and the geofence id second, and the
            // subquery maps the server id to the local campaign id stored in campaignid.
            String campaignServerId = idPairs[i][0];
            String geofenceId = idPairs[i][1];

            queryBuilder.append("(campaignid IN (SELECT id FROM campaign WHERE server_id=?) AND " +
                    "geofence_id=?)");
            argumentBuilder.add(campaignServerId);
            argumentBuilder.add(geofenceId);

            // OR joins the terms, so a row that matches any one pair is deleted.
            if (i < idPairs.length - 1) {
                queryBuilder.append(" OR ");
            }
        }

        database.execSQL(queryBuilder.toString(), argumentBuilder.toArray());
    }

    public void bindNullableLong(SQLiteStatement statement, int index, final long val) {
        // Zero stands for no value here, so an actual 0 can never be stored through this method.
        if (val == 0) {
            statement.bindNull(index);
        } else {
            statement.bindLong(index, val);
        }
    }

    @Override
    public String getTableName() {
        return "notification";
    }
}
