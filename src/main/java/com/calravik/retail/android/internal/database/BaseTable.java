/*
 * Base class for table wrappers that share one open SQLiteDatabase and get their table name from
 * the subclass. The static addMigration registers a migration on a DatabaseHelper that rebuilds a
 * table from scratch. initMaxId reads the largest id once and caches it in lastId. deleteIds
 * removes rows by id in batches of at most 50 bound parameters. The static toJson and parseMap
 * helpers turn string maps into JSON text and back.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseTable {
    public final SQLiteDatabase database;
    /**
     * Highest id seen in the table, set by initMaxId; it is 0 until then and also when the table
     * is empty.
     */
    public long lastId = 0;
    /**
     * Stays true until initMaxId has run once, so later calls skip the query.
     */
    public boolean idNeedsInit = true;

    public BaseTable(SQLiteDatabase db) {
        this.database = db;
    }

    public abstract String getTableName();

    /**
     * The registered migration's create drops the table and then runs createStatement. Its upgrade
     * calls create only when the old version is below upgradeToVersion, so all rows are lost at
     * that step. Example: with upgradeToVersion 24, oldVersion 23 rebuilds the table and
     * oldVersion 24 leaves it alone.
     */
    public static void addMigration(
            DatabaseHelper helper,
            final String tableName,
            final String createStatement,
            final String dropStatement,
            int upgradeToVersion) {
        final int version = upgradeToVersion;
        helper.migrations.add(new Migration2() {
            @Override
            public final void create(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS " + tableName + ";");
                db.execSQL(createStatement);
            }

            @Override
            public final void upgrade(SQLiteDatabase db, int oldVersion) {
                if (oldVersion < version) {
                    create(db);
                }
            }
        });
    }

    /**
     * Queries only on the first call per instance; later calls keep lastId as it is even if rows
     * are added by other code. If the cursor has no row, lastId falls back to 0, and getInt
     * narrows the id to int.
     */
    public final void initMaxId() {
        if (idNeedsInit) {
            Cursor cursor = database.rawQuery("SELECT MAX(id) from " + getTableName(), null);
            try {
                lastId = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
            idNeedsInit = false;
        }
    }

    /**
     * The tail beyond 50 ids is deleted first by recursion, then the first 50 in this call, so
     * each statement binds at most 50 values. Example: 120 ids recurse on 70, which recurses on
     * 20; the deletes then run for 20, 50 and 50 ids. An empty array returns without running any
     * SQL.
     */
    public final void deleteIds(String... ids) {
        final int SQLITE_MAX_VARIABLE_NUMBER = 50;

        if (ids.length == 0) {
            return;
        }

        if (ids.length > SQLITE_MAX_VARIABLE_NUMBER) {
            deleteIds(Arrays.copyOfRange(ids, SQLITE_MAX_VARIABLE_NUMBER, ids.length));
            ids = Arrays.copyOfRange(ids, 0, SQLITE_MAX_VARIABLE_NUMBER);
        }

        String tableName = getTableName();
        // After the split, ids.length is at most 50, so the min always equals ids.length.
        String args =
                SqlPlaceholders.placeholders(Math.min(ids.length, SQLITE_MAX_VARIABLE_NUMBER));
        database.execSQL("DELETE FROM " + tableName + " WHERE id IN (" + args + ")", ids);
    }

    /**
     * Copies every entry into a JSONObject; an empty map gives "{}".
     */
    public static String toJson(Map<String, String> map) throws JSONException {
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            obj.put(entry.getKey(), entry.getValue());
        }
        return obj.toString();
    }

    /**
     * Throws JSONException on text that is not a JSON object, including an empty string.
     */
    public static Map<String, String> parseMap(String raw) throws JSONException {
        Map<String, String> map = new HashMap<>();

        JSONObject obj = new JSONObject(raw);
        Iterator i = obj.keys();
        while (i.hasNext()) {
            String key = (String) i.next();
            String value = obj.getString(key);
            map.put(key, value);
        }

        return map;
    }
}
