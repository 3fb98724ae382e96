package com.calravik.retail.android.internal.helpers;

import java.util.Collection;
import java.util.HashSet;

// Internal class, requires public visibility
@SuppressWarnings("WeakerAccess")
public final class CollectionUtils {

    /**
     * Returns a new set holding the given items, so the caller can iterate it while the source
     * collection changes.
     */
    public static <T> Collection<T> copy(Collection<T> items) {
        return new HashSet<>(items);
    }
}
