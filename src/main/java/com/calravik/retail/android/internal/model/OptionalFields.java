/*
 * Groups four optional strings into one immutable value. Nothing here checks them or ties them to
 * one another.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Option;

public final class OptionalFields {
    public final Option<String> primary;
    public final Option<String> secondary;
    public final Option<String> tertiary;
    public final Option<String> quaternary;

    public OptionalFields(
            Option<String> primary,
            Option<String> secondary,
            Option<String> tertiary,
            Option<String> quaternary
    ) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.quaternary = quaternary;
    }
}
