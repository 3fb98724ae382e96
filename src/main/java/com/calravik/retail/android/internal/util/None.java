/*
 * The empty Option, kept as one shared instance that holds no value.
 */
package com.calravik.retail.android.internal.util;

import java.util.NoSuchElementException;

/**
 * The empty {@link Option}; one shared instance.
 */
public final class None<T> extends Option<T> {

    /**
     * Raw so one instance serves every T; with no value inside, the unchecked cast in getInstance
     * cannot hand out a wrong element.
     */
    @SuppressWarnings("rawtypes")
    private static final None INSTANCE = new None();

    private None() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> getInstance() {
        return (Option<T>) INSTANCE;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public T get() {
        throw new NoSuchElementException("None has no value");
    }

    @Override
    public boolean equals(Object o) {
        // Any two None values are equal, in line with hashCode 0.
        return o instanceof None;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "None";
    }
}
