/*
 * Persists NotificationStatus records in a notification_status table and reads them back. The
 * constructor registers a migration that creates the table and rebuilds it empty when upgrading
 * from a version below 24. insert maps a status onto the fourteen columns, and fromCursor maps
 * them back by position, so reads use SELECT * and depend on the column order of the CREATE TABLE
 * statement. Both read methods return only rows whose is_latest_match_run is 0: either the nearest
 * twenty, or all beacon rows.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.api.Config;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.List;

public final class NotificationStatusDao implements Config {

	private static final int VERSION = 24;
	public final DatabaseHelper database;

	public NotificationStatusDao(DatabaseHelper database) {
		this.database = database;
		registerMigrations(database);
	}

	public static void registerMigrations(DatabaseHelper db) {
		// create and upgrade build the same table, and both drop it first, so stored rows are lost
		// whenever either runs its statements.
		final Migration2 notificationStatusMigration = new Migration2() {
			@Override
			public void create(SQLiteDatabase db) {
				db.execSQL("DROP TABLE IF EXISTS notification_status;");
				// The primary key is the pair (id, is_latest_match_run), so one id can hold one
				// row per match-run value.
				db.execSQL("CREATE TABLE IF NOT EXISTS notification_status(" + "id TEXT NOT NULL, "
						+ "geofence_name TEXT NOT NULL, " + "distance INTEGER NOT NULL, "
						+ "type TEXT NOT NULL, " + "message TEXT , "
						+ "region_id TEXT NOT NULL, " + "campaign_id TEXT NOT NULL, "
						+ "experiment_id TEXT, " + "trigger_type TEXT , " + "reason TEXT,"
						+ "is_latest_match_run INTEGER NOT NULL," + "match_range INTEGER NOT NULL, "
						+ "latitude TEXT NOT NULL, " + "longitude TEXT NOT NULL, "
						+ "PRIMARY KEY (id, is_latest_match_run) " + ") ");
			}

			@Override
			public void upgrade(SQLiteDatabase db, int oldVersion) {
				if (oldVersion < VERSION) {
					db.execSQL("DROP TABLE IF EXISTS notification_status;");
					db.execSQL("CREATE TABLE IF NOT EXISTS notification_status("
							+ "id TEXT NOT NULL, " + "geofence_name TEXT NOT NULL, "
							+ "distance INTEGER NOT NULL, " + "type TEXT NOT NULL, "
							+ "message TEXT , " + "region_id TEXT NOT NULL, "
							+ "campaign_id TEXT NOT NULL, " + "experiment_id TEXT, "
							+ "trigger_type TEXT , " + "reason TEXT,"
							+ "is_latest_match_run INTEGER NOT NULL,"
							+ "match_range INTEGER NOT NULL, " + "latitude TEXT NOT NULL, "
							+ "longitude TEXT NOT NULL, " + "PRIMARY KEY (id, is_latest_match_run) "
							+ ") ");
				}
			}
		};

		db.addMigration(notificationStatusMigration);
	}

	public Option<List<NotificationStatus>> getLatestUnmatched() {
		final Cursor cursor = database
				.getDatabase()
				.rawQuery(
						"SELECT * FROM notification_status "
								+ "where is_latest_match_run = 0 " + "order by distance "
								+ " asc limit ?",
						new String[] { Integer.toString(20) });

		try {
			final List<NotificationStatus> latestBeaconNotificationStatuses = new ArrayList<>(20);

			while (cursor.moveToNext()) {
				final NotificationStatus notificationStatus = fromCursor(cursor);

				latestBeaconNotificationStatuses.add(notificationStatus);
			}
			// An empty result is returned as None rather than an empty list, so callers test for
			// Some before reading.
			return latestBeaconNotificationStatuses.isEmpty() ? None
					.<List<NotificationStatus>> getInstance() : new Some<List<NotificationStatus>>(
					latestBeaconNotificationStatuses);
		} finally {
			if (cursor != null) {
				//noinspection ThrowFromFinallyBlock
				cursor.close();
			}
		}
	}

	/**
	 * Inserting a status whose (id, is_latest_match_run) pair is already stored raises
	 * SQLiteConstraintException, which is caught, so the stored row stays and the new one is
	 * dropped.
	 */
	public void insert(NotificationStatus notificationStatus) {
		// Values are bound in column order; type stores the region type's label, which fromCursor
		// turns back with RegionType.fromLabel and getBeaconStatuses compares with "beacon".
		try {
			database.getDatabase().execSQL(
					"INSERT INTO notification_status (" + "id, " + "geofence_name, "
							+ "distance, " + "type, " + "message, " + "region_id, "
							+ "campaign_id, " + "experiment_id, " + "trigger_type, "
							+ "reason, " + "is_latest_match_run, " + "match_range, "
							+ "latitude, " + "longitude" + ") " + "VALUES ("
							+ "?, " + "?, " + "?, " + "?, "
							+ "?, " + "?, " + "?, " + "?, " + "?, " + "?, " + "?, " + "?, "
							+ "?, " + "?" + ")",
					new Object[] { notificationStatus.id, notificationStatus.geofenceName,
							notificationStatus.distance, notificationStatus.regionType.label,
							notificationStatus.message, notificationStatus.regionId, notificationStatus.campaignId,
							notificationStatus.experimentId, notificationStatus.triggerType, notificationStatus.reason, notificationStatus.matchRun, notificationStatus.matchRange,
							notificationStatus.latitude.toString(), notificationStatus.longitude.toString() });

		} catch (SQLiteConstraintException ignored) {
		}
	}

	public NotificationStatus fromCursor(Cursor cursor) {
		// Columns are read by index in table order: 0 is id and 3 is type; 5 region_id and 11
		// match_range become None when NULL; 10 is is_latest_match_run; 12 and 13 are latitude and
		// longitude as text.
		return new NotificationStatus(cursor.getString(0), cursor.getString(1),
				cursor.getInt(2), RegionType.fromLabel(cursor.getString(3)), cursor.getString(4),
				cursor.isNull(5) ? None.<String> getInstance() : new Some<>(cursor.getString(5)), cursor.getString(6), cursor.getString(7),
				cursor.getString(8), cursor.getString(9), cursor.getInt(10),
				cursor.isNull(11) ? None.<Integer> getInstance() : new Some<>(cursor.getInt(11)), cursor.getString(12), cursor.getString(13));
	}

	public List<NotificationStatus> getBeaconStatuses() {
		final Cursor cursor = database
				.getDatabase()
				.rawQuery(
						"SELECT * FROM notification_status where is_latest_match_run = 0 and type= ?",
						new String[] { "beacon" });

		try {
			final List<NotificationStatus> beaconStatuses = new ArrayList<>();

			while (cursor.moveToNext()) {
				final NotificationStatus notificationStatus = fromCursor(cursor);

				beaconStatuses.add(notificationStatus);
			}

			return beaconStatuses;
		} finally {
			if (cursor != null) {
				//noinspection ThrowFromFinallyBlock
				cursor.close();
			}
		}
	}
}
