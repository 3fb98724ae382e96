/*
 * Tests a value against a SegmentationProperty's operator and expected value, selecting the
 * operator by ordinal. Across the methods, 0 is equal, 1 not equal, 2 contains, 3 not contains, 4
 * greater, 5 greater or equal, 6 less and 7 less or equal, each comparing the given value to the
 * property's value. matchesString parses text by segmentationPropertyType and delegates to the
 * typed methods. An unsupported type or operator gives false. The clock and settings fields are
 * not read by these methods.
 */
package com.calravik.retail.android.internal.helpers;

import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.database.SegmentationHistoryStore;
import com.calravik.retail.android.internal.model.SegmentationProperty;

import java.util.Date;

/**
 * Operators are matched by their ordinal.
 */
public final class ConditionEvaluator {
    public final Clock clock;
    public final SegmentationHistoryStore settings;

    public ConditionEvaluator(final Clock clock, final SegmentationHistoryStore settings) {
        this.clock = clock;
        this.settings = settings;
    }

    /**
     * Ordinals 2 and 3 fall to default and give false. If property.value is not an Integer, the
     * casts throw ClassCastException; matchesString catches that and returns false.
     */
    public static boolean matchesInteger(final SegmentationProperty property,
                                          final Integer value) {
        switch (property.operator.ordinal()) {
            case 0:
                // Integer.equals is true only when property.value is an Integer of the same value,
                // so a Long holding 5 does not equal 5.
                return value.equals(property.value);
            case 1:
                return !value.equals(property.value);
            case 4:
                return value > (Integer) property.value;
            case 5:
                return value >= (Integer) property.value;
            case 6:
                return value < (Integer) property.value;
            case 7:
                return value <= (Integer) property.value;
            default:
                return false;
        }
    }

    /**
     * Double.equals treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
     */
    public static boolean matchesDouble(final SegmentationProperty property,
                                         final Double value) {
        switch (property.operator.ordinal()) {
            case 0:
                return value.equals(property.value);
            case 1:
                return !value.equals(property.value);
            case 4:
                return value > (Double) property.value;
            case 5:
                return value >= (Double) property.value;
            case 6:
                return value < (Double) property.value;
            case 7:
                return value <= (Double) property.value;
            default:
                return false;
        }
    }

    /**
     * Date.equals compares millisecond times. Ordinals 5 and 7 are built from equals plus after or
     * before.
     */
    public static boolean matchesDate(final SegmentationProperty property, final Date value) {
        switch (property.operator.ordinal()) {
            case 0:
                return value.equals(property.value);
            case 6:
                return value.before((Date) property.value);
            case 4:
                return value.after((Date) property.value);
            case 5:
                return value.equals(property.value) || value.after((Date) property.value);
            case 7:
                return value.equals(property.value) || value.before((Date) property.value);
            case 1:
                return !value.equals(property.value);
            default:
                return false;
        }
    }

    /**
     * Parses a String into the required type for the segmentation operation and then delegates to
     * the matchesXXX methods for matching the segmentation operation.
     */
    public boolean matchesString(final SegmentationProperty property,
                                 final String value) {
        try {
            switch (property.segmentationPropertyType) {
                // contains is case-sensitive: "Shop" does not contain "shop".
                case 2: // string
                    switch (property.operator.ordinal()) {
                        case 0:
                            return value.equals(property.value);
                        case 1:
                            return !value.equals(property.value);
                        case 2:
                            return value.contains((String) property.value);
                        case 3:
                            return !value.contains((String) property.value);
                        default:
                            return false;
                    }
                case 3: // integer
                    // A value such as "12.5" throws NumberFormatException and the result is false.
                    // "42" with operator 4 and an expected 40 gives true.
                    final Integer intValue = Integer.valueOf(value);
                    return matchesInteger(property, intValue);
                case 6: // double
                    final Double doubleValue = Double.valueOf(value);
                    return matchesDouble(property, doubleValue);
                case 5: // boolean
                    // Boolean.valueOf gives TRUE only for "true" in any case, so "yes" parses as
                    // FALSE. Only the equality operator can match here.
                    final Boolean boolValue = Boolean.valueOf(value);
                    switch (property.operator.ordinal()) {
                        case 0:
                            return boolValue.equals(property.value);
                    }
                    return false;
                case 4: // timestamp
                    // The string must hold epoch milliseconds, e.g. "0" becomes the epoch.
                    final Date dateValue = new Date(Long.valueOf(value));
                    return matchesDate(property, dateValue);
                default:
                    return false;
            }
        } catch (Exception e) {
            // Parse errors, wrong casts and a null value all end here as false.
            return false;
        }
    }
}
