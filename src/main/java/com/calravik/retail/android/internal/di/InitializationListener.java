package com.calravik.retail.android.internal.di;

/**
 * Marker for a listener told about the library's initialization; ServiceContainer only holds one.
 */
public interface InitializationListener {
}
