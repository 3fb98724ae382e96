/*
 * Copies a Location but reports the current wall-clock time in milliseconds as its fix time.
 */
package com.calravik.retail.android.internal.di;

import android.location.Location;

public final class CurrentTimeLocation extends Location {
	public CurrentTimeLocation(Location src) {
		super(src);
	}

	@Override
	public final long getTime() {
		return System.currentTimeMillis();
	}
}
