/*
 * Common base for location scanners that also serve as ReceiverRegistry entries. It holds the
 * Context, Settings and NotificationLookup that each scanner needs, and leaves starting and
 * stopping updates to subclasses.
 */
package com.calravik.retail.android.internal.monitor;

import android.content.Context;

import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.helpers.Preconditions;

public abstract class BaseScanner implements ReceiverRegistry {
	/**
	 * The constructor does not set this, so it stays null until a caller assigns it.
	 */
	public MonitorListener callbacks;
	public final Context context;
	public final Settings settingsStore;
	public NotificationLookup scanState;

	public BaseScanner(Context context, Settings settingsStore, NotificationLookup state) {
		// Each dependency is checked with Preconditions.requireNonNull before any field is stored.
		Preconditions.requireNonNull(context);
		Preconditions.requireNonNull(settingsStore);
		Preconditions.requireNonNull(state);

		this.context = context;
		this.settingsStore = settingsStore;
		this.scanState = state;
	}

	public abstract void startLocationUpdates(int radius, EntryCallback lock);
	public abstract void stopLocationUpdates(EntryCallback lock);
}
