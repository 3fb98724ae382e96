/*
 * An empty interface that declares no members.
 */
package com.calravik.retail.android.internal.broadcast;

public interface SyncMarker {
}
