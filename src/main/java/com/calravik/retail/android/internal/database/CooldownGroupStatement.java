/*
 * Holds a precompiled two-column insert into cooldown_group, which binds id at index 1 and value
 * at index 2, and reports that table's name.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class CooldownGroupStatement extends BaseTable {

    public static final int VERSION = 0;

    public final SQLiteStatement insertStatement;

    public CooldownGroupStatement(SQLiteDatabase database) {
        super(database);

        insertStatement = database.compileStatement("INSERT INTO cooldown_group(id, value) VALUES (?, ?)");
    }

    @Override
    public String getTableName() {
        return "cooldown_group";
    }
}
