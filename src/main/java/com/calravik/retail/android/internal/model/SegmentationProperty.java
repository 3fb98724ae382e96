/*
 * Holds one segmentation criterion: a key, a typed value, an operator, and an optional interval
 * and occurrence count. create turns raw database values into this form: the operator code becomes
 * a SegmentationOperator and the type code (1–6) picks how the value string is parsed. prefixedKey
 * prepends the prefix for that type code. equals and hashCode compare all six fields.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.helpers.Formatting;
import com.calravik.retail.android.internal.util.Option;

import java.util.Date;

public final class SegmentationProperty {
	public final String key;
	public final Object value;
	public final SegmentationOperator operator; //how the segmentationkey and value are compared
	public final Option<Integer> intervalSeconds; //number of seconds the event has to be in the last occured for this segmentation criteria
	public final int segmentationPropertyType; //used the type of the value
	public final Option<Integer> occurrences; //number of the event those occurs for this segmentation criteria

	public SegmentationProperty(String key, Object value, SegmentationOperator operator,
	                            Option<Integer> intervalSeconds,
	                            int segmentationPropertyType, Option<Integer> occurrences) {
		this.key = key;
		this.value = value;
		this.operator = operator;
		this.intervalSeconds = intervalSeconds;
		this.segmentationPropertyType = segmentationPropertyType;
		this.occurrences = occurrences;
	}

	/**
	 * Throws IllegalArgumentException for an unknown operator code or a type outside 1–6. Bad
	 * numeric text surfaces as NumberFormatException from the parse calls.
	 */
	public static SegmentationProperty create(String key,
	                                          String valueFromDb,
	                                          int operator,
	                                          int segmentationPropertyType,
	                                          Option<Integer> intervalSeconds,
	                                          Option<Integer> occurrences) {
		SegmentationOperator operatorEnum = null;

		// Linear search over every operator. For example, operator 5 resolves to
		// GT_SEGMENTATION_OPERATOR.
		for (SegmentationOperator segmentationOperator : SegmentationOperator.values()) {
			if (segmentationOperator.databaseValue == operator) {
				operatorEnum = segmentationOperator;
				break;
			}
		}

		if (operatorEnum == null) {
			throw new IllegalArgumentException("segmentation operator is not supported: " + operator);
		}

		switch (segmentationPropertyType) {
			case 1: // String
				return new SegmentationProperty(key, valueFromDb, operatorEnum, intervalSeconds, segmentationPropertyType,
						occurrences);
			// Type 2 keeps the raw string just like type 1; the two differ only in key prefix
			// ("s_" versus "c_").
			case 2:
				return new SegmentationProperty(key, valueFromDb, operatorEnum, intervalSeconds, segmentationPropertyType,
						occurrences);
			case 3: // Integer
				Integer integerValue = Integer.valueOf(valueFromDb);
				return new SegmentationProperty(key, integerValue, operatorEnum, intervalSeconds, segmentationPropertyType,
						occurrences);
			case 4: // Date
				// The stored text is read as epoch milliseconds, so "1000" becomes one second
				// after the epoch.
				Long timestamp = Long.valueOf(valueFromDb);
				Date dateValue = new Date(timestamp);
				return new SegmentationProperty(key, dateValue, operatorEnum, intervalSeconds, segmentationPropertyType,
						occurrences);
			case 5: // Boolean
				// This never throws: only "true", in any case, gives true, and every other text,
				// null included, gives false.
				Boolean booleanValue = Boolean.valueOf(valueFromDb);
				return new SegmentationProperty(key, booleanValue, operatorEnum, intervalSeconds, segmentationPropertyType,
						occurrences);
			case 6: // Number
				Double doubleValue = Double.valueOf(valueFromDb);
				return new SegmentationProperty(key, doubleValue, operatorEnum, intervalSeconds, segmentationPropertyType,
						occurrences);

			default:
				throw new IllegalArgumentException("segmentation type " + segmentationPropertyType + " is not supported");
		}
	}

	/**
	 * Indexed by type code minus one, so the order must follow the codes in create: type 3 uses
	 * "i_".
	 */
	public static String[] prefixes = {
			"c_",
			"s_",
			"i_",
			"d_",
			"b_",
			"f_"
	};

	/**
	 * For type 3 and key "age" this returns "i_age". The constructor does not check the type, so a
	 * value outside 1–6 throws ArrayIndexOutOfBoundsException here.
	 */
	public String prefixedKey() {
		return prefixes[segmentationPropertyType - 1] + key;
	}

	/**
	 * key, intervalSeconds and occurrences are dereferenced without null checks, so they are
	 * assumed non-null; value may be null.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SegmentationProperty that = (SegmentationProperty) o;

		if (segmentationPropertyType != that.segmentationPropertyType) return false;
		if (!key.equals(that.key)) return false;
		if (value != null ? !value.equals(that.value) : that.value != null) return false;
		if (operator != that.operator) return false;
		if (!intervalSeconds.equals(that.intervalSeconds)) return false;

		return occurrences.equals(that.occurrences);
	}

	/**
	 * Uses the same fields as equals, with the same non-null assumptions for key, operator and the
	 * two Options.
	 */
	@Override
	public int hashCode() {
		int result = key.hashCode();
		result = 31 * result + (value != null ? value.hashCode() : 0);
		result = 31 * result + operator.hashCode();
		result = 31 * result + intervalSeconds.hashCode();
		result = 31 * result + segmentationPropertyType;
		result = 31 * result + occurrences.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "SegmentationProperty{" +
				"key='" + key + '\'' +
				", value=" + value +
				", operator=" + operator +
				", intervalSeconds=" + Formatting.formatOption(intervalSeconds) +
				", segmentationPropertyType=" + segmentationPropertyType +
				", occurrences=" + Formatting.formatOption(occurrences) +
				'}';
	}
}
