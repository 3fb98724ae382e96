/*
 * Supplies permission state, takes listeners for IntPair changes, and derives an accuracy level
 * that AccuracyNames can name.
 */
package com.calravik.retail.android.internal.monitor;

import com.calravik.retail.android.internal.helpers.PermissionChecker;
import com.calravik.retail.android.internal.helpers.ResultHandler;

public interface PermissionStateProvider {
	PermissionChecker getSettings();
	void addListener(ResultHandler<IntPair> listener);
	// 1 = accurate, 2 = approximate, 3 = unknown
	default int getPermissionLevel() {
		// Coarse-only is checked first, so it yields approximate. Fine location yields accurate,
		// and neither yields unknown.
		if (getSettings().hasOnlyCoarseLocation()) {
			return 2;
		} else if (getSettings().hasFineLocation()) {
			return 1;
		} else {
			return 3;
		}
	}
}
