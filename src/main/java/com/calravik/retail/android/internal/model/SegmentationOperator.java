/*
 * Comparison operators for segmentation rules, each tied to the integer stored in the database.
 * SegmentationProperty.create resolves operators by that integer.
 */
package com.calravik.retail.android.internal.model;

public enum SegmentationOperator {
	EQ_SEGMENTATION_OPERATOR(1),
	NE_SEGMENTATION_OPERATOR(2),
	CONTAINS_SEGMENTATION_OPERATOR(3),
	N_CONTAINS_SEGMENTATION_OPERATOR(4),
	GT_SEGMENTATION_OPERATOR(5),
	GE_SEGMENTATION_OPERATOR(6),
	LT_SEGMENTATION_OPERATOR(7),
	LE_SEGMENTATION_OPERATOR(8);

	/**
	 * Codes 1 to 8 must stay unique, since lookup stops at the first constant with a matching
	 * value.
	 */
	public final int databaseValue;

	SegmentationOperator(int databaseValue) {
		this.databaseValue = databaseValue;
	}

	@Override
	public String toString() {
		return "SegmentationOperator{" +
				"databaseValue=" + databaseValue +
				'}';
	}
}
