/*
 * Compiles one reusable insert statement for segmentation_property at construction, with seven
 * placeholders bound in the listed column order from campaignid to occurrences.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class SegmentationPropertyStatements extends BaseTable {

	public static final String TAG = CampaignStatement.class.getSimpleName();
	public SQLiteStatement insertStatement;

	public SegmentationPropertyStatements(SQLiteDatabase db) {
		super(db);

		final String insertSegmentationPropertyStatement =
				"insert into segmentation_property" +
						"(campaignid, \"key\", value, property_type, operator, interval, occurrences) " +
						"VALUES (?, ?, ?, ?, ?, ?, ?)";

		insertStatement = db.compileStatement(insertSegmentationPropertyStatement);
	}

	@Override
	public String getTableName() {
		return "segmentation_property";
	}
}
