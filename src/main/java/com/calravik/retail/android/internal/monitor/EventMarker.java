/*
 * Empty marker type that a Monitor receives through setEventMarker.
 */
package com.calravik.retail.android.internal.monitor;

public interface EventMarker {
}
