/*
 * Maps accuracy codes 1, 2 and 3 to accurate, approximate and unknown. Any other code throws
 * NullPointerException.
 */
package com.calravik.retail.android.internal.monitor;

public final class AccuracyNames {
	public static String accuracyName(int accuracy) {
		switch (accuracy) {
			case 1:
				return "accurate";
			case 2:
				return "approximate";
			case 3:
				return "unknown";
			default:
				throw new NullPointerException();
		}
	}
}
