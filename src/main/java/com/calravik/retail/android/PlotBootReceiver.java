package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.util.None;

/**
 * Starts Plot after a reboot, and on the power and airplane-mode broadcasts that
 * BackgroundBroadcastReceiver forwards wrapped in {@code com.calravik.wrapped}.
 */
public final class PlotBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Intent received = intent;
			if ("com.calravik.wrapped".equals(intent.getAction())) {
				Intent inner = intent.getParcelableExtra("inner-intent");
				if (inner != null) {
					received = inner;
				}
			}
			PlotLogger.logDebug(context, None.getInstance(), "PlotBootReceiver", "Starting Plot after %s", received.getAction());
			Plot.prepare(context);
		} catch (Exception e) {
			PlotLogger.logError(context, "PlotBootReceiver", "Failed to start Plot", e);
		}
	}
}
