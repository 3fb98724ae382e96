/*
 * Builds an index on segmentation_property(campaignid). create and an upgrade from a version below
 * 24 both drop the index and rebuild it, so rerunning either one does not fail on an existing
 * index, but the table must already exist.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public final class SegmentationPropertyIndexMigration implements Migration2 {

	private final static int VERSION = 24;

	@Override
	public void create(SQLiteDatabase db) {
		db.execSQL("DROP INDEX IF EXISTS segmentation_property_campaign_idx");
		db.execSQL("CREATE INDEX segmentation_property_campaign_idx ON segmentation_property(campaignid)");
	}

	@Override
	public void upgrade(SQLiteDatabase db, int oldVersion) {
		if (oldVersion < VERSION) {
			db.execSQL("DROP INDEX IF EXISTS segmentation_property_campaign_idx");
			db.execSQL("CREATE INDEX segmentation_property_campaign_idx ON segmentation_property(campaignid)");
		}
	}
}
