/*
 * Enumerates activity kinds, each with a fixed label, a one-letter code and a numeric type id;
 * UNKNOWN carries id 999.
 */
package com.calravik.retail.android.internal.monitor;

public enum ActivityType{
    VEHICLE("VEHICLE", "a", 0),
    BICYCLE("BICYCLE", "c", 1),
    STILL("STILL", "s", 3),
    WALKING("WALKING", "w", 7),
    RUNNING("RUNNING", "r", 8),
    UNKNOWN("UNKNOWN", "u", 999);

    public final String label;
    public final String code;
    public final int typeId;

    ActivityType(String label, String code, int typeId) {
        this.label = label;
        this.code = code;
        this.typeId = typeId;
    }
}
