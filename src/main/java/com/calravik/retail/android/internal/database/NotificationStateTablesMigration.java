/*
 * Creates the entered, has-to-leave and dwelling tables used by NotificationStateDao, each keyed
 * by notification_id with a region_type column. create drops any existing copies first, so it
 * always starts with empty tables. An upgrade from a schema version below 24 also drops five older
 * notification tables and then runs create, while version 24 or newer is left as it is.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public final class NotificationStateTablesMigration implements Migration2 {

	private static final int VERSION = 24;

	@Override
	public void create(SQLiteDatabase db) {
		// Dropping first lets create serve as a reset, which upgrade relies on to rebuild the
		// tables.
		db.execSQL("DROP TABLE IF EXISTS notification_entered;");
		db.execSQL("DROP TABLE IF EXISTS user_has_to_leave;");
		db.execSQL("DROP TABLE IF EXISTS notification_dwelling;");

		db.execSQL("CREATE TABLE notification_entered ( " +
				"notification_id TEXT PRIMARY KEY NOT NULL, " +
				"region_type INT NOT NULL" +
				");");

		db.execSQL("CREATE TABLE user_has_to_leave ( " +
				"notification_id TEXT PRIMARY KEY NOT NULL, " +
				"region_type INT NOT NULL" +
				");");

		db.execSQL("CREATE TABLE notification_dwelling ( " +
				"notification_id TEXT PRIMARY KEY NOT NULL, " +
				"expires TEXT, " +
				"region_type INT NOT NULL" +
				");");
	}

	@Override
	public void upgrade(SQLiteDatabase db, int oldVersion) {
		if (oldVersion < VERSION) {
			/*
			Remove outdated notification tables.
			 */
			db.execSQL("DROP TABLE IF EXISTS notifications_timespans;");
			db.execSQL("DROP TABLE IF EXISTS notification_cooldown_groups;");
			db.execSQL("DROP TABLE IF EXISTS notification_segmentation_ids;");
			db.execSQL("DROP TABLE IF EXISTS notification_segmentation_history;");
			db.execSQL("DROP TABLE IF EXISTS notification_segmentation_properties;");

			/*
			Same upgrade as create
			 */
			create(db);
		}
	}
}
