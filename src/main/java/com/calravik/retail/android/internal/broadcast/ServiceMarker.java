package com.calravik.retail.android.internal.broadcast;

// marker
public interface ServiceMarker {}
