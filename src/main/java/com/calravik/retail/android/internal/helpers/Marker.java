/*
 * An empty interface that declares no methods.
 */
package com.calravik.retail.android.internal.helpers;

public interface Marker {
    }
