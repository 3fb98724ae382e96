/*
 * Declares the four location and activity recognition permission queries that PermissionHelper
 * answers.
 */
package com.calravik.retail.android.internal.helpers;

public interface PermissionChecker {
    boolean hasFineLocation();

    boolean hasActivityRecognition();

    boolean hasBackgroundLocation();

    boolean hasOnlyCoarseLocation();
}
