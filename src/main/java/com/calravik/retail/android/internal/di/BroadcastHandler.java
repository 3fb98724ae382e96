/*
 * Routes an intent to the ReceiverRegistry stored in ServiceContainer.handlers under the intent's
 * action. handleBroadcast takes a named lock from the shared BroadcastLockFactory and queues the
 * dispatch as a NamedDatabaseTask through the settings controller. dispatchIntent runs later
 * inside that task, and the lock is completed in a finally block whatever the receivers do.
 */
package com.calravik.retail.android.internal.di;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.broadcast.NamedDatabaseTask;
import com.calravik.retail.android.internal.helpers.BroadcastLockFactory;
import com.calravik.retail.android.internal.helpers.Options;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.Sink;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.util.Option;

/**
 * Dispatches Intent broadcasts to the {@link ReceiverRegistry} registered for their action,
 * on a scheduled background task.
 *
 * @see ReceiverRegistry
 * @see Sink
 */

public final class BroadcastHandler {
	public static void handleBroadcast(String source, final Context context, final Intent intent) {
		try {

			@SuppressWarnings("deprecation")
			final NotificationClickedServiceProvider provider = ServiceContainer.getInstance(context);

			final Sink sink = PlotServices.getServices(context);

			final String name = "Handler: " + intent.getAction();

			// The same name is passed to onComplete when the task ends, pairing the lock taken
			// here with its release.
			final EntryCallback callback = ((BroadcastLockFactory) sink).newLock(name);

			ServiceContainer.instance.settingsController.onExit(new NamedDatabaseTask() {
				@Override
				public String getName2() {
					return "BroadcastHandlerEntryPoint: " + intent.getAction();
				}

				@Override
				public void execute() {
					try {
						BroadcastHandler.dispatchIntent(intent, provider, callback);
					} finally {
						callback.onComplete(name);
					}
				}
			});

		} catch (Exception e) {
			// A failure while setting up is logged under the caller's source tag and the intent is
			// dropped without rethrowing.
			PlotLogger.logError(context, source, "Failed to handle Intent", e);
		}
	}

	public static void dispatchIntent(Intent intent, NotificationClickedServiceProvider provider, EntryCallback callback) {
		final String intentName = intent.getAction();
		// Actions with no registry are ignored; a found registry receives the lock callback along
		// with the intent.
		Option<ReceiverRegistry> receivers = Options.optionOf((ReceiverRegistry) ServiceContainer.instance.handlers.get(intentName));
		if (receivers.isEmpty()) {
			intent.getAction();
		} else {
			intent.getAction();
			receivers.get().handle(intent, callback);
		}
	}
}
