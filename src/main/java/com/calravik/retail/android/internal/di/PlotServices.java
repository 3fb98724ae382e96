/*
 * Lazily creates one process-wide BroadcastLockFactory under a lock, built from the application
 * context so no activity context is held.
 */
package com.calravik.retail.android.internal.di;

import android.content.Context;

import com.calravik.retail.android.internal.helpers.BroadcastLockFactory;
import com.calravik.retail.android.internal.helpers.Sink;

public final class PlotServices {
	public static final Object lock = new Object();
	public static BroadcastLockFactory instance = null;

	public static Sink getServices(Context context) {
		synchronized (lock) {
			if (instance == null) {
				instance = new BroadcastLockFactory(context.getApplicationContext());
			}
		}
		return instance;
	}
}
