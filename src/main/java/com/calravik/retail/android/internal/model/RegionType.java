/*
 * Kinds of region, each with an integer code and a lowercase label. toString returns the label,
 * and fromLabel maps a label back to its constant.
 */
package com.calravik.retail.android.internal.model;

public enum RegionType {
    GEOFENCE(0, "geofence"),
    BEACON(1, "beacon"),
    EXTERNAL(2, "external");

    public static final RegionType[] all = new RegionType[] {
            GEOFENCE,
            BEACON,
            EXTERNAL
    };

    public final int code;
    public final String label;

    RegionType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * Matching ignores case, so "Beacon" gives BEACON. An unknown or null label matches nothing
     * and throws IllegalArgumentException.
     */
    public static RegionType fromLabel(String label) {
        for (RegionType option : all) {
            if (option.label.equalsIgnoreCase(label)) {
                return option;
            }
        }
        throw new IllegalArgumentException("Unknown type: " + label);
    }

    @Override
    public String toString() {
        return label;
    }
}
