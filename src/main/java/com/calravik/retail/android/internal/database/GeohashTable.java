/*
 * Inserts geohash records into the geohash table through one precompiled statement. It binds an id
 * taken from an incrementing counter, the optional version and the value, and returns the id.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calravik.retail.android.internal.messages.GeohashRecord;

public final class GeohashTable extends BaseTable {
    public static final int VERSION = 0;
    public SQLiteStatement insertStatement;

    public GeohashTable(final SQLiteDatabase db) {
        super(db);
        this.insertStatement = db.compileStatement("INSERT INTO Geohash(id, version, value) VALUES (?, ?, ?)");
    }

    @Override
    public final String getTableName() {
        return "geohash";
    }

    public final long insert(GeohashRecord record) {
        initMaxId();
        // The row id is the counter's next value, so if lastId is 41 the row gets 42 and the
        // method returns 42.
        final long id = ++lastId;

        insertStatement.bindLong(1, id);
        // the version field is optional in the record; 0 when absent
        int versionOffset = record.getFieldOffset(6);
        // The field offset is relative to the record's start, so record.offset is added before
        // reading the long from the shared buffer.
        insertStatement.bindLong(2, versionOffset != 0 ? record.buffer.getLong(versionOffset + record.offset) : 0L);
        insertStatement.bindString(3, record.getValue());
        insertStatement.execute();
        return id;
    }

}
