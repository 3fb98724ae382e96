/*
 * Caches values with a time to live and evicts expired entries lazily, on read, rather than on a
 * timer.
 */
package com.calravik.retail.android.internal.helpers;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

// Internal class, requires public visibility
@SuppressWarnings("WeakerAccess")
public final class ExpiringCache<K, V> {

    /**
     * Despite its name, holds the time each key was added; getValue derives expiry as that time
     * plus ttl.
     */
    public final HashMap<K, Long> expiryTimes;
    public final ConcurrentHashMap<K, V> values;
    public final long ttl;

    // time to live in milliseconds
    public ExpiringCache(long ttl) {
        this.ttl = ttl;
        expiryTimes = new HashMap<>();
        values = new ConcurrentHashMap<>();
    }

    /**
     * Keys absent from expiryTimes read as null. Example: with ttl 1000 and an entry added at
     * 5000, a read at 6000 returns the value, and a read at 6001 removes the entry and returns
     * null.
     */
    public final V getValue(Object key) {
        Long added = expiryTimes.get(key);
        if (added == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (now > added + ttl) {
            expiryTimes.remove(key);
            values.remove(key);
            return null;
        }
        return values.get(key);
    }

    public final Collection<V> getValidValues() {
        LinkedList<V> values = new LinkedList<>();
        // getValue may remove keys during this loop; ConcurrentHashMap's key iterator tolerates
        // that without throwing.
        for (K key : this.values.keySet()) {
            V value = getValue(key);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }
}
