/*
 * An empty interface that declares no methods.
 */
package com.calravik.retail.android.internal.geofence;

public interface Observer {
    }
