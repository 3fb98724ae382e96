/*
 * Lets query code read cursor columns by name: a name-to-position map is built once from the given
 * column names, and readAll walks every row through a RowReader and then closes the cursor.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;

import com.calravik.retail.android.internal.helpers.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;

public final class CursorWrapper {
	public final HashMap<String, Integer> columnIndices;
	public final Cursor cursor;

	public CursorWrapper(String[] columnNames, Cursor cursor) {
		super();
		Preconditions.requireNonNull(columnNames);
		Preconditions.requireNonNull(cursor);

		this.columnIndices = new HashMap<>(columnNames.length);
		// Each name maps to its position in the array, so the array must list columns in the
		// cursor's column order; for {"id", "name"}, "name" maps to 1, and a repeated name keeps
		// its last position.
		for (int i = 0; i < columnNames.length; i++) {
			columnIndices.put(columnNames[i], i);
		}

		this.cursor = cursor;
	}

	public int getColumnIndex(String columnName) {
		final Integer result = columnIndices.get(columnName);
		if (result == null) { throw new IllegalArgumentException("Unable to find column: "
				+ columnName); }
		return result;
	}

	public long getLong(String columnName) {
		return cursor.getLong(getColumnIndex(columnName));
	}

	public double getDouble(String columnName) {
		// A SQL NULL comes back as Double.NaN, so callers can tell a NULL from a stored 0.
		return cursor.isNull(getColumnIndex(columnName)) ? Double.NaN : cursor
				.getDouble(getColumnIndex(columnName));
	}

	public int getInt(String columnName) {
		return cursor.getInt(getColumnIndex(columnName));
	}

	public String getString(String columnName) {
		return cursor.getString(getColumnIndex(columnName));
	}

	public <T> ArrayList<T> readAll(RowReader<? extends T> reader) {
		try {
			final boolean nonEmpty = cursor.moveToFirst();

			// The finally block closes the cursor on every path, including this empty case and a
			// RowReader exception, so a wrapper can be read only once.
			if (!nonEmpty) { return new ArrayList<>(0); }

			final ArrayList<T> tArrayList = new ArrayList<>();
			do {
				tArrayList.add(reader.read(this));
			} while (cursor.moveToNext());

			return tArrayList;
		} finally {
			cursor.close();
		}
	}

	public interface RowReader<T> {
		T read(CursorWrapper cursor);
	}

}
