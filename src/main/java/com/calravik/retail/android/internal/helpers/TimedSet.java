/*
 * Tracks when items were last seen and classifies them by age into stale and recent.
 */
package com.calravik.retail.android.internal.helpers;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

// Internal class, requires public visibility
@SuppressWarnings("WeakerAccess")
public final class TimedSet<E> {
    public final HashMap<E, Long> timestamps = new HashMap<>();
    public final HashSet<E> items = new HashSet<>();

    private static final long MILLIS_PER_EVENT = 12000;
    private static final long MISSED_EVENTS_FOR_DEATH = 2;

    /**
     * Refreshes the timestamp of every item and returns true if at least one item was new to the
     * set.
     */
    public final boolean addAllTracked(Collection<? extends E> items) {
        boolean addedAll = false;
        for (E item : items) {
            // Add or update timestamp
            timestamps.put(item, System.currentTimeMillis());
            if (this.items.add(item)) {
                addedAll = true;
            }
        }
        return addedAll;
    }

    public final Set<E> getStale() {
        // Stale means unseen for more than 2 × 12000 = 24000 ms; an item seen 30 s ago is stale.
        long maxTimestamp = System.currentTimeMillis() - MILLIS_PER_EVENT * MISSED_EVENTS_FOR_DEATH;
        HashSet<E> entries = new HashSet<>(items.size());
        for (E item : items) {
            // Every member of items has a timestamp because addAllTracked stores it before adding
            // the item, so unboxing is safe.
            long timestamp = timestamps.get(item);
            if (timestamp < maxTimestamp) {
                entries.add(item);
            }
        }
        return entries;
    }

    public final Set<E> getRecent() {
        // Recent means seen within the last 12000 ms; an item last seen 15 s ago is neither recent
        // nor stale.
        long maxTimestamp = System.currentTimeMillis() - MILLIS_PER_EVENT;

        HashSet<E> set = new HashSet<>(items.size());
        for (E item : items) {
            long timestamp = timestamps.get(item);
            if (timestamp >= maxTimestamp) {
                set.add(item);
            }
        }

        return set;
    }

}
