/*
 * Holds one mutable status string that starts as OK.
 */
package com.calravik.retail.android.internal.broadcast;

public final class SyncStatus {
    public String status = "OK";

    public SyncStatus() {}
}
