package com.calravik.retail.android.internal.util;

/**
 * An optional value: either {@link Some} holding a non-null value or {@link None}.
 */
public abstract class Option<T> {

    Option() {
    }

    /** True when there is no value. */
    public abstract boolean isEmpty();

    /** The value; throws when there is none. */
    public abstract T get();

    /** True when there is a value. */
    public final boolean isDefined() {
        return !isEmpty();
    }

    /** The value, or {@code other} when there is none. */
    public final T getOrElse(T other) {
        return isEmpty() ? other : get();
    }

    /** This option when it holds a value, else {@code other}. */
    public final Option<T> orElse(Option<T> other) {
        return isEmpty() ? other : this;
    }
}
