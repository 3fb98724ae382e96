package com.calravik.retail.android.internal.helpers;

import java.util.Collection;
import java.util.Objects;

/**
 * Holds a single value together with the time it was set.
 * The value counts as fresh for one minute after it was set.
 */
@SuppressWarnings("WeakerAccess") // Internal class, requires public visibility
public final class ExpiringValue<E, Q> {

    public long timestamp;
    public Q argKey;
    public E value;

    private static final long TTL_MILLIS = 60 * 1000;

    public ExpiringValue() {}

    /**
     * Fresh means non-null and set at most 60 000 ms ago. For example, a value set at t is fresh
     * through t + 60000.
     */
    public boolean isFresh() {
        return value != null && System.currentTimeMillis() - timestamp <= TTL_MILLIS;
    }

    /**
     * Stores a new value, clearing the argKey.
     *
     * @param value the value to store
     */
    public void set(E value) {
        timestamp = System.currentTimeMillis();
        // With argKey cleared, matches() returns true only for a null arg until argKey is assigned
        // again.
        argKey = null;
        this.value = value;
    }

    /** Whether the arg that represents the value is the same. */
    public boolean matches(Q arg) {
        if (!isFresh()) {
            return false;
        }
        // Collections compare element by element in iteration order, regardless of their concrete
        // type. A null argKey never matches a collection.
        if (arg instanceof Collection) {
            Object[] arrayA = ((Collection) arg).toArray();
            Q aKey = this.argKey;
            Object[] arrayB = aKey != null ? ((Collection) aKey).toArray() : null;
            return Objects.deepEquals(arrayA, arrayB);
        }
        return Objects.deepEquals(arg, this.argKey);
    }
}
