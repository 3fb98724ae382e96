package com.calravik.retail.android.internal.platform;

/**
 * Opens what a clicked notification points at; LauncherContext is its implementation.
 */
public interface LaunchTarget {
}
