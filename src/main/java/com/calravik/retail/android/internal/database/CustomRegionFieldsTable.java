/*
 * Wraps the custom_region_fields table and compiles its insert once, in the constructor; callers
 * bind notificationid, key and value as parameters 1 to 3. "key" is quoted in the column list.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class CustomRegionFieldsTable extends BaseTable {
    public SQLiteStatement insertStatement;

    public CustomRegionFieldsTable(SQLiteDatabase db) {
        super(db);

        insertStatement = db.compileStatement(
                "INSERT INTO custom_region_fields(" +
                        "notificationid, \"key\", value) " +
                        "VALUES (?, ?, ?)");

    }

    @Override
    public String getTableName() {
        return "custom_region_fields";
    }
}
