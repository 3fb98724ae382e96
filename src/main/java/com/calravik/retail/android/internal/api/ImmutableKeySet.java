/*
 * Holds a read-only view of a string set; changes made through the original set still show through
 * keys.
 */
package com.calravik.retail.android.internal.api;

import java.util.Collections;
import java.util.Set;

public final class ImmutableKeySet {
    public final Set<String> keys;

    public ImmutableKeySet(Set<String> set) {
        this.keys = Collections.unmodifiableSet(set);
    }
}
