/*
 * Deferred clearSentNotifications request with no state; applying it just calls the target.
 */
package com.calravik.retail.android;

public final class ClearNotificationsCall implements QueuingPlotInterface.PendingCall
{
	@Override
	public void apply(PlotInterface target)
	{
		target.clearSentNotifications();
	}
}
