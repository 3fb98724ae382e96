/*
 * Defines the two steps of a schema migration: creating the schema afresh, or upgrading it from a
 * stored version.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public interface Migration2 {
    void create(SQLiteDatabase database);

    void upgrade(SQLiteDatabase database, int currentVersion);
}
