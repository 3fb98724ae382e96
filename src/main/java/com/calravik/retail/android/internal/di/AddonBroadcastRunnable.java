/*
 * Initializes addons, then broadcasts the given action, qualified through PackageIntents.
 */
package com.calravik.retail.android.internal.di;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotAddon;
import com.calravik.retail.android.internal.helpers.PackageIntents;

@SuppressLint("NewApi")
public final class AddonBroadcastRunnable implements Runnable {

	public final Context context;
	public final String action;

	public AddonBroadcastRunnable(Context context, String action) {
		this.context = context;
		this.action = action;
	}

	@Override
	public final void run() {
		PlotAddon.initAddons(this.context);

		Intent intent = new Intent(PackageIntents.qualifiedName(this.context, this.action));
		// Confining the broadcast to this package means only the host app's own receivers get it.
		intent.setPackage(this.context.getPackageName());
		context.sendBroadcast(intent);
	}
}
