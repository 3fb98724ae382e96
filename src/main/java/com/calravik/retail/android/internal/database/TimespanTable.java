/*
 * Wraps the timespan table and compiles its insert once, in the constructor; callers bind
 * campaignid, startTimestamp and endTimestamp as parameters 1 to 3. The timestamp columns are
 * quoted because their names are mixed-case.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class TimespanTable extends BaseTable {
    public static final int VERSION = 0;
    public SQLiteStatement insertStatement;

    public TimespanTable(SQLiteDatabase db) {
        super(db);

        insertStatement = db.compileStatement(
                "INSERT INTO timespan(campaignid, \"startTimestamp\", \"endTimestamp\") " +
                        "VALUES (?, ?, ?)");

    }

    @Override
    public String getTableName() {
        return "timespan";
    }
}
