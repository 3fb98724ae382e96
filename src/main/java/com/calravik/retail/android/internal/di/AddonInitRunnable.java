/*
 * Initializes addons, then sends a broadcast qualified through PackageIntents that carries the
 * PlotConfiguration as the plot_addon_init extra, so addon receivers in the host app can read the
 * settings.
 */
package com.calravik.retail.android.internal.di;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.calravik.retail.android.PlotAddon;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.internal.helpers.PackageIntents;

@SuppressLint("NewApi")
public final class AddonInitRunnable implements Runnable {

	public final Context context;
	public final PlotConfiguration config;

	public AddonInitRunnable(Context context, PlotConfiguration config) {
		this.context = context;
		this.config = config;
	}

	@Override
	public final void run() {
		PlotAddon.initAddons(this.context);

		Intent intent = new Intent(PackageIntents.qualifiedName(this.context, "plot.addon.init"));
		context.getPackageManager().queryBroadcastReceivers(intent, PackageManager.MATCH_ALL);
		// Confining the broadcast to this package keeps the configuration, which can hold the
		// public token, from reaching other apps.
		intent.setPackage(context.getPackageName());
		intent.putExtra("plot_addon_init", this.config);
		context.sendBroadcast(intent);
	}
}
