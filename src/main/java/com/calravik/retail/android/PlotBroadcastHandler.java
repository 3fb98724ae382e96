package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.di.BroadcastHandler;

/**
 * Receives every internal intent and PendingIntent of the library and hands it to the handler
 * registered for its action.
 */
public final class PlotBroadcastHandler extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		BroadcastHandler.handleBroadcast("PlotBroadcastHandler", context.getApplicationContext(), intent);
	}
}
