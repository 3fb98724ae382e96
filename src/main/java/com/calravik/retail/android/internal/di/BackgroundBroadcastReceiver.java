/*
 * Registers at runtime for power-connected and airplane-mode broadcasts. It re-sends each one to
 * PlotBootReceiver, wrapped as the inner-intent extra of a com.calravik.wrapped broadcast.
 * Registration happens only when both the target SDK and the running platform are Android 8.0 or
 * later.
 */
package com.calravik.retail.android.internal.di;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.calravik.retail.android.PlotBootReceiver;
import com.calravik.retail.android.internal.helpers.PlotLogger;

// Registers at runtime for broadcasts that are forwarded to PlotBootReceiver.
public final class BackgroundBroadcastReceiver extends BroadcastReceiver {
	public final void registerForBackground(Context context) {
		int sdkVersion = Build.VERSION.SDK_INT;
		
		try {
			int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;

			if (targetSdkVersion < Build.VERSION_CODES.O) {
				// Only used when the app targets 8.0 or later.
				return;
			} else if (sdkVersion < Build.VERSION_CODES.O) {
				// Only used when running on 8.0 or later.
				return;
			}
		} catch (Exception e) {
			// If the application info can't be read, the receiver is left unregistered instead of
			// failing the caller.
			return;
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		context.registerReceiver(this, filter);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			Intent broadcast = new Intent();
			// An explicit component target reaches PlotBootReceiver directly; the original intent
			// rides along unchanged inside the extra.
			broadcast.setClass(context, PlotBootReceiver.class);
			broadcast.setAction("com.calravik.wrapped");
			broadcast.putExtra("inner-intent", intent);

			context.sendBroadcast(broadcast);
		} catch (Exception e) {
			PlotLogger.logError(context, "BackgroundBroadcast", "Failed to send background broadcast", e);
		}
	}
}
