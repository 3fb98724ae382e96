package com.calravik.retail.android.internal.geofence;

/**
 * Matches notifications against a location; GeofenceMatcher is its implementation.
 */
public interface NotificationMatcher {
}
