package com.calravik.retail.android.internal.di;

import android.content.Context;

/**
 * Runs the context-bound setup that needs the settings controller to exist: it registers the
 * receiver that forwards power and airplane-mode broadcasts to PlotBootReceiver.
 */
public final class ContextInitializer {
	public final void initialize(Context context) {
		new BackgroundBroadcastReceiver().registerForBackground(context);
	}
}
