package com.calravik.retail.android.internal.broadcast;

/**
 * Marker interface to tag contextual page service.
 */
public interface ContextualPageMarker {}
