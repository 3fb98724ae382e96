/*
 * Snapshots every configure argument so a queued configuration can be replayed later with the same
 * values in the same order. The options are kept as raw Option types and passed straight back to
 * configure on the target, where they meet the typed parameters through unchecked conversion.
 * Nothing is validated or resolved here; resource names stay names until the target handles them.
 */
package com.calravik.retail.android;

import com.calravik.retail.android.internal.util.Option;

public final class SetupCall implements QueuingPlotInterface.PendingCall
{
	public final String publicToken;
	public final Option smallIcon;
	public final Option accentColor;
	/**
	 * Resource names that BasicPlotInterface resolves only when the matching id option is
	 * undefined.
	 */
	public final String smallIconName;
	public final String accentColorName;
	public final String notificationChannelName;
	/**
	 * May be null, like emulatorTesting; BasicPlotInterface then leaves the matching bundle key
	 * out.
	 */
	public final Integer maxGeofencesMonitored;
	public final boolean forceUpdate;
	public final boolean startPlot;
	public final Boolean emulatorTesting;
	public final Option enableCombinedMonitoring;
	public final Option enableBackgroundLocation;

	public SetupCall(String publicToken, Option smallIcon, Option accentColor, String smallIconName, String accentColorName, String notificationChannelName, Integer maxGeofencesMonitored, boolean forceUpdate, boolean startPlot, Boolean emulatorTesting, Option enableCombinedMonitoring, Option enableBackgroundLocation)
	{
		this.publicToken = publicToken;
		this.smallIcon = smallIcon;
		this.accentColor = accentColor;
		this.smallIconName = smallIconName;
		this.accentColorName = accentColorName;
		this.notificationChannelName = notificationChannelName;
		this.maxGeofencesMonitored = maxGeofencesMonitored;
		this.forceUpdate = forceUpdate;
		this.startPlot = startPlot;
		this.emulatorTesting = emulatorTesting;
		this.enableCombinedMonitoring = enableCombinedMonitoring;
		this.enableBackgroundLocation = enableBackgroundLocation;
	}

	@Override
	public void apply(PlotInterface target)
	{
        target.configure(publicToken, smallIcon, accentColor, smallIconName, accentColorName, notificationChannelName, maxGeofencesMonitored, forceUpdate, startPlot, emulatorTesting, enableCombinedMonitoring, enableBackgroundLocation);
	}
}
