/*
 * Names transition codes: 1 is ENTER, 2 is EXIT and 3 is EMPTY; any other code throws a
 * NullPointerException through throw null.
 */
package com.calravik.retail.android.internal.monitor;

public final class TransitionType {
    public static String describe(int transitionType) {
        switch (transitionType) {
            case 1:
                return "ENTER";
            case 2:
                return "EXIT";
            case 3:
                return "EMPTY";
            default:
                throw null;
        }
    }
}
