package com.calravik.retail.android;

import android.content.Intent;

import com.calravik.retail.android.internal.di.BroadcastHandler;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

/**
 * Receives the FCM messages of the token's topic and new FCM tokens, and hands them to the
 * broadcast handler as {@code plot.internal.push_service} and {@code plot.internal.push_refresh}.
 */
public final class PlotMessagingService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage message) {
		// The message's data map, whose plot_v2 entry holds the pushed tiles.
		Intent intent = new Intent("plot.internal.push_service", null, getApplicationContext(), PlotBroadcastHandler.class);
		intent.putExtra("data", new HashMap<>(message.getData()));
		BroadcastHandler.handleBroadcast("PlotMessagingService", getApplicationContext(), intent);
	}

	@Override
	public void onNewToken(String token) {
		// The topic follows the stored token, so only a refresh is sent.
		Intent intent = new Intent("plot.internal.push_refresh", null, getApplicationContext(), PlotBroadcastHandler.class);
		BroadcastHandler.handleBroadcast("PlotMessagingService", getApplicationContext(), intent);
	}
}
