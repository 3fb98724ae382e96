/*
 * Maps trigger-source codes 1 to 6 to short lowercase names, for example 4 to push; any other code
 * throws a NullPointerException through throw null.
 */
package com.calravik.retail.android.internal.beacon;

public final class TriggerSourceNames {
    public static String nameOf(int i) {
        switch (i) {
            case 1:
                return "slc";
            case 2:
                return "job";
            case 3:
                return "geofence";
            case 4:
                return "push";
            case 5:
                return "forced";
            case 6:
                return "foreground";
            default:
                throw null;
        }
    }
}
