/*
 * Maps permission codes to names for location permission and for background permission. Both take
 * codes 1 to 3, and any other code throws NullPointerException.
 */
package com.calravik.retail.android.internal.monitor;

public final class PermissionNames {

	/**
	 * The order differs from the background mapping: 1 is off, 2 is whenInUse and 3 is always.
	 */
	public static String locationPermissionName(int locationPermission) {
		switch (locationPermission) {
			case 2:
				return "whenInUse";
			case 3:
				return "always";
			case 1:
				return "off";
			default:
				throw new NullPointerException();
		}
	}

	/**
	 * Code 2 gives whenInUse here too, so both mappings share that name.
	 */
	public static String backgroundPermissionName(int backgroundPermission) {
		switch (backgroundPermission) {
			case 1:
				return "disabled";
			case 2:
				return "whenInUse";
			case 3:
				return "enabled";
			default:
				throw new NullPointerException();
		}
	}
}
