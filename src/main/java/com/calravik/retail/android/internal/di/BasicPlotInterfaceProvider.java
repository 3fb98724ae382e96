/*
 * Lazily builds the BasicPlotInterface stored in ServiceContainer from that container's services
 * and a PlotConfiguration. It then passes the configuration on in two ways: a deferred addon-init
 * broadcast scheduled through Plot.executeWhenReady, and a settings Bundle sent through
 * BroadcastHandler on the interface's own intent. Later calls return the stored interface and
 * never read their configuration argument.
 */
package com.calravik.retail.android.internal.di;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calravik.retail.android.BasicPlotInterface;
import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.PlotInterface;
import com.calravik.retail.android.StickyNotificationValue;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.platform.ServiceController;
import com.calravik.retail.android.internal.util.Some;

/**
 * Returns the {@link PlotInterface}, creating and initializing it on first use.
 *
 * @see PlotInterface
 */
public final class BasicPlotInterfaceProvider extends PlotInterfaceBase {
	/**
	 * Returns the {@link PlotInterface} held by the service container, creating it when absent.
	 *
	 * @return An instance of {@link PlotInterface}.
	 */
	public final PlotInterface getOrInitPlotInterface(PlotConfiguration configuration) {
		ServiceContainer container = ServiceContainer.instance;
		if (container.plotInterface == null) {
			BasicPlotInterface plotInterface = new BasicPlotInterface(
					container.getServiceController(),
					container.preferences,
					container.getLocationStore(),
					container.context,
					configuration.isDebug(),
					container.settingsController
			);

			// Stored first, so the container already holds the instance when the broadcasts below
			// are queued.
			container.plotInterface = plotInterface;
			Context context = plotInterface.context;

			// Addons receive the result of clone() rather than the caller's object; addon init is
			// skipped when clone() returns null.
			PlotConfiguration config = configuration.clone();
			if (config != null) {
				Plot.executeWhenReady(new AddonInitRunnable(context, config));
			}

			Intent action = plotInterface.createIntent();
			Bundle entries = new Bundle();
			// public_token and layout_beacon_monitoring are added only when set, so receivers see
			// a missing key; the two notification strings are put even when null.
			if (configuration.getPublicToken() != null) {
				entries.putString("public_token", configuration.getPublicToken());
			}
			entries.putBoolean("enable_on_first_run", configuration.getEnableOnFirstRun());
			entries.putBoolean("add_main_activity_to_back_stack", configuration.isAddMainActivityToBackStack());
			entries.putBoolean("enable_combined_monitoring", configuration.isEnableCombinedMonitoring());
			entries.putString("show_sticky_notification", configuration.getShowOnGoingNotification());
			entries.putString("sticky_notification_text", configuration.getOnGoingNotificationText());
			entries.putBoolean("private_mode", configuration.isPrivateMode());
			entries.putBoolean("enable_alt_beacon_monitoring", configuration.isAltBeaconMonitoringEnabled());
			if (configuration.getAltBeaconMonitoringLayout() != null) {
				entries.putString("layout_beacon_monitoring", configuration.getAltBeaconMonitoringLayout());
			}

			// Apply the enable-on-first-run setting when no services are registered yet.
			if (((ServiceController) plotInterface.settings).getServiceEnabled().isEmpty()) {
				plotInterface.serviceEnabled = new Some<>(configuration.getEnableOnFirstRun());
			}

			// Warn if the deprecated ongoing notification is still configured.
			if (!StickyNotificationValue.NEVER.getValue().equals(configuration.getShowOnGoingNotification())) {
				PlotLogger.logWarning(plotInterface.context, "BasicPlotInterface", "Ongoing notification is deprecated and will be removed in future versions");
			}

			// Pass along settings.
			action.putExtra("keys", entries);
			BroadcastHandler.handleBroadcast("BasicPlotInterface", plotInterface.context, action);
		}

		return container.plotInterface;
	}
}
