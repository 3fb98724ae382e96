/*
 * StringBuilder paired with a lock object, so callers can guard access to the buffer.
 */
package com.calravik.retail.android.internal.model;

public final class SyncBuffer {
    public StringBuilder buffer = new StringBuilder();

    public final Object lock = new Object();

    /**
     * The length is read while holding lock.
     */
    public final boolean hasContent() {
        synchronized (lock) {
            return buffer.length() > 0;
        }
    }
}
