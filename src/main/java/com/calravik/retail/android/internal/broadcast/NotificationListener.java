/*
 * Declares an empty interface with no members.
 */
package com.calravik.retail.android.internal.broadcast;

public interface NotificationListener {
}
