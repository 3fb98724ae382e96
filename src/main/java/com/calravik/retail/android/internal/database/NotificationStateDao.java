/*
 * Stores which notifications the user has entered, is dwelling in, or must leave, each in its own
 * table keyed by notification id and filtered by region type through regionTypeClause; only
 * filterHasToLeave's deletes and clearAll ignore the region type. getEntered unions the entered
 * and dwelling tables. Dwelling expiries are stored in seconds: getEarliestExpiry and the expiry
 * check in getDwellingIds convert them to milliseconds, while getDwellings returns them unchanged.
 * The constructor adds the table migration to the DatabaseHelper it is given.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.di.StringBuilders;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.TimedValue;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Source;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Accessor to the entered, dwelling and has-to-leave state of notifications.
 */
public final class NotificationStateDao implements Source {

	public final Clock clock;
	public final DatabaseHelper databaseHelper;

	public NotificationStateDao(Clock clock, DatabaseHelper database1) {
		super();
		this.clock = clock;
		this.databaseHelper = database1;

		database1.addMigration(new NotificationStateTablesMigration());
	}

	/**
	 * Replaces the entered set for one region type: that type's old rows are deleted first, then
	 * one row per id is inserted, so ids missing from the new set stop counting as entered while
	 * other region types' rows stay. An empty set just clears that region type.
	 */
	public void saveEntered(Set<String> geoFenceIds, RegionType regionType) {
		final SQLiteDatabase db = databaseHelper.getDatabase();
		try {

			db.delete("notification_entered", regionTypeClause(regionType), null);
			for (String notificationId : geoFenceIds) {
				final ContentValues values = new ContentValues();
				values.put("notification_id", notificationId);
				values.put("region_type", regionType.code);
				db.insert("notification_entered", null, values);
			}

		} catch (Exception ignored) {
			ignored.getMessage();
		}
	}

	public Set<String> getEntered(RegionType regionType) {
		// A null date makes getDwellingIds return every dwelling id, expired or not, so the union
		// holds all entered and all dwelling ids, and an id found in both appears once.
		final Collection<String> dwelling = getDwellingIds(null, regionType);
		final Set<String> entered = getEnteredIds(regionType);
		final Set<String> total = new HashSet<>(dwelling.size() + entered.size());
		total.addAll(entered);
		total.addAll(dwelling);
		return total;
	}

	public Set<String> getHasToLeave(RegionType regionType) {
		return getLeavingIds(databaseHelper.getDatabase(), regionType);
	}

	public Set<String> getEnteredIds(RegionType regionType) {
		final Cursor notEntered = databaseHelper
				.getDatabase()
				.query("notification_entered", new String[] { "notification_id" },
						regionTypeClause(regionType), null, null, null, null);
		final HashSet<String> result = new HashSet<>();
		try {
			while (notEntered.moveToNext()) {
				result.add(notEntered.getString(0));
			}
		} finally {
			notEntered.close();
		}
		return result;
	}

	public String regionTypeClause(RegionType regionType) {
		// Appends the region type's numeric code directly into the WHERE text, for example
		// region_type = 3 for a code of 3; no selection arguments are used.
		return StringBuilders.newStringBuilder("region_type = ").append(regionType.code)
				.toString();
	}

	public Option<Long> getEarliestExpiry() {
		final Cursor cursor = databaseHelper.getDatabase().query("notification_dwelling",
				new String[] { "MIN(expires)" }, null, null, null, null, null);

		try {
			// MIN over an empty table yields a single NULL row
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				final long expires = cursor.getLong(0);
				// Stored expiries are seconds, so multiplying by 1000 gives milliseconds; an
				// expires of 90 becomes 90000.
				return new Some<>(expires * 1000L);
			} else {
				return None.getInstance();
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Reads the dwelling notification ids whose expiry lies before the given date, or all of them
	 * when the date is null.
	 */
	public Set<String> getDwellingIds(Date now, RegionType regionType) {
		final Cursor dwelling = databaseHelper.getDatabase().query(
				"notification_dwelling", new String[] { "notification_id", "expires" },
				regionTypeClause(regionType), null, null, null, null);

		try {
			if (dwelling.moveToFirst()) {
				final HashSet<String> result = new HashSet<>();
				while (!dwelling.isAfterLast()) {
					// With a date, a row is kept only if its expiry, converted from seconds to
					// milliseconds, is strictly before it: with now at 100000 ms, expires 99 is
					// kept but 100 is not.
					final boolean expired = now == null
							|| new Date(dwelling.getLong(1) * 1000).before(now);
					if (expired) {
						result.add(dwelling.getString(0));
					}
					dwelling.moveToNext();
				}
				// Callers get a read-only set here and the shared empty set otherwise, so neither
				// can be modified.
				return Collections.unmodifiableSet(result);
			} else {
				return Collections.emptySet();
			}
		} finally {
			dwelling.close();
		}
	}

	public Set<TimedValue> getDwellings(RegionType regionType) {
		final HashSet<TimedValue> result = new HashSet<>();
		final Cursor cursor = databaseHelper.getDatabase()
				.query("notification_dwelling", new String[] { "notification_id", "expires" },
						regionTypeClause(regionType), null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					final String notificationId = cursor.getString(0);
					final long expires = cursor.getLong(1);
					// Unlike getDwellingIds and getEarliestExpiry, the expiry goes to TimedValue
					// as stored, with no conversion to milliseconds.
					result.add(new TimedValue(notificationId, expires));
					cursor.moveToNext();
				}

				return result;
			} else {
				return Collections.emptySet();
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Reads all geofence ids which have to be left by the user before they can be entered again.
	 */
	public Set<String> getLeavingIds(SQLiteDatabase db, RegionType regionType) {
		final HashSet<String> leaving = new HashSet<>();
		final Cursor userHasToLeave = db.query("user_has_to_leave",
				new String[] { "notification_id" }, regionTypeClause(regionType), null, null, null, null);
		try {
			if (userHasToLeave.moveToFirst()) {
				while (!userHasToLeave.isAfterLast()) {
					leaving.add(userHasToLeave.getString(0));
					userHasToLeave.moveToNext();
				}
			}
		} finally {
			userHasToLeave.close();
		}

		return leaving;
	}

	public void addHasToLeave(String generic, RegionType regionType) {
		final SQLiteDatabase db = databaseHelper.getDatabase();
		final ContentValues values = new ContentValues();
		values.put("notification_id", generic);
		values.put("region_type", regionType.code);
		// notification_id is the table's primary key, so adding an id that is already present,
		// under any region type, is ignored and the existing row is kept.
		db.insertWithOnConflict("user_has_to_leave", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Removes has-to-leave entries that are not among the given notifications not triggering on exit,
	 * and returns the given notifications that were marked as having to be left.
	 */
	public Set<Notification2> filterHasToLeave(Collection<? extends Notification2> notifications, RegionType regionType) {
		// Only ids of notifications that do not trigger on exit survive as has-to-leave entries;
		// every other stored id is removed below.
		final HashSet<String> areExcluded = new HashSet<>();
		for (Notification2 not : notifications) {
			if (!not.triggerOnExit) {
				areExcluded.add(not.getUniqueId());
			}
		}
		
		final SQLiteDatabase db = databaseHelper.getDatabase();
		// This snapshot is read before the deletes and reused for the result, so a removed id is
		// still reported when it is among the given notifications.
		final Set<String> hasToLeave = getLeavingIds(db, regionType);

		try {
			for (String id : hasToLeave) {
				if (!areExcluded.contains(id)) {
					// Deletion is by notification_id alone; since the id is the primary key, this
					// removes the single row for it.
					db.delete("user_has_to_leave", "notification_id = ?", new String[] { id });
				}
			}
		} catch (Exception ignored) {
			ignored.getMessage();
		}

		final HashSet<Notification2> result = new HashSet<>();
		for (Notification2 notification : notifications) {
			final String id = notification.getUniqueId();
			if (hasToLeave.contains(id)) {
				result.add(notification);
			}
		}

		return result;
	}

	/**
	 * Deletes the entered, has-to-leave and dwelling rows of every region type, as when the
	 * account is cleared. Any exception is swallowed.
	 */
	public void clearAll() {
		final SQLiteDatabase db = databaseHelper.getDatabase();
		try {
			db.delete("notification_entered", null, null);
			db.delete("user_has_to_leave", null, null);
			db.delete("notification_dwelling", null, null);
		} catch (Exception ignored) {
			ignored.getMessage();
		}
	}
}
