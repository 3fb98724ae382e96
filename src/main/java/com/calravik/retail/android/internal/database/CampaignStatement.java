/*
 * Holds a precompiled insert for the campaign table, together with the segmentation-property and
 * timespan helpers passed in, and reports its table name as "campaign". Callers bind values to the
 * statement before they run it.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class CampaignStatement extends BaseTable {

    public static final int VERSION = 0;

    public final SQLiteStatement insertStatement;
    public final TimespanTable timespanTable;
    public final SegmentationPropertyStatements segmentationProperties;

    public CampaignStatement(SQLiteDatabase database, SegmentationPropertyStatements segmentationProperties, TimespanTable timespanTable) {
        super(database);

        // Placeholders are bound by position, so index 1 is id and index 12 is
        // ignore_app_cooldown; a new column needs both a name here and one more ?.
        insertStatement = database.compileStatement("INSERT INTO campaign("
                + "id, "
                + " server_id, "
                + " message, "
                + " handler_type, "
                + " data, "
                + " trigger_on_exit, "
                + " dwelling_minutes, "
                + " experiment_id, "
                + " experiment_message_id, "
                + " campaign_start_timestamp, "
                + " campaign_end_timestamp, "
                + " ignore_app_cooldown) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");


        this.timespanTable = timespanTable;
        this.segmentationProperties = segmentationProperties;
    }

    @Override
    public String getTableName() {
        return "campaign";
    }
}
