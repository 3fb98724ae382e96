/*
 * Creates and upgrades the settings key-value table and the properties table, whose is_server_side
 * flag defaults to 0. An upgrade from below version 5 rebuilds both tables and migrates
 * shared-preferences values through SettingsStore under "_plotSettings". Versions 5 to 27 only add
 * the is_server_side column. Every upgrade then deletes three timestamp settings.
 */
package com.calravik.retail.android.internal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class SettingsSchema implements Migration2 {
    public final SettingsStore owner;
    public final Context context;
    public final String settingsName;

    public SettingsSchema(SettingsStore owner, Context context) {
        this.owner = owner;
        this.context = context;
        this.settingsName = "_plotSettings";
    }

    @Override
    public final void create(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS settings;");
        db.execSQL("CREATE TABLE settings ( key TEXT PRIMARY KEY, value TEXT);");
        db.execSQL("DROP TABLE IF EXISTS properties;");
        db.execSQL("CREATE TABLE properties ( property TEXT PRIMARY KEY, value TEXT,  is_server_side INTEGER NOT NULL DEFAULT 0);");
    }

    @Override
    public final void upgrade(SQLiteDatabase db, int oldVersion) {
        // Drop previous tables if they existed
        if (oldVersion < 5) {
            db.execSQL("DROP TABLE IF EXISTS settings;");
            db.execSQL("CREATE TABLE settings ( key TEXT PRIMARY KEY, value TEXT);");
            db.execSQL("DROP TABLE IF EXISTS properties;");
            db.execSQL("CREATE TABLE properties ( property TEXT PRIMARY KEY, value TEXT,  is_server_side INTEGER NOT NULL DEFAULT 0);");

            // migrate settings
            SettingsStore.migrateFromSharedPreferences(this.owner, this.context, this.settingsName);
        } else if (oldVersion < 28) {
            // From version 28 the column already exists, and adding it again would make ALTER
            // TABLE fail. So this runs only for versions 5 through 27.
            db.execSQL("ALTER TABLE properties ADD COLUMN is_server_side INTEGER NOT NULL DEFAULT 0");
        }

        // These settings should be freshly cleaned up
        db.execSQL("DELETE FROM settings WHERE KEY='PLOT_NOTIFICATIONS_TIMESTAMP'");
        // These deletes run after either branch, so the timestamps are cleared even when no tables
        // were rebuilt.
        db.execSQL("DELETE FROM settings WHERE KEY='PLOT_LAST_MATCH_TIMESTAMP'");
        db.execSQL("DELETE FROM settings WHERE KEY='PLOT_LOCATION_TIMESTAMP'");
    }
}
