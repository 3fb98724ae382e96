/*
 * Wraps values in Option, using None for values that are absent or not usable.
 */
package com.calravik.retail.android.internal.helpers;

import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

// Internal class, requires public visibility
@SuppressWarnings("WeakerAccess")
public final class Options {

    public static <T> Option<T> optionOf(T value) {
        if (value == null) {
            return None.getInstance();
        }
        return new Some<>(value);
    }

    /**
     * Zero and negative numbers give None; for example, 3 gives Some(3).
     */
    public static Option<Integer> optionOfPositive(int number) {
        if (number <= 0) {
            return None.getInstance();
        }
        return new Some<>(number);
    }
}
