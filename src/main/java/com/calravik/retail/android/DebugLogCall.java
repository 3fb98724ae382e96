/*
 * Deferred sendDebugLog request with no state; it forwards to the target when applied.
 */
package com.calravik.retail.android;

public final class DebugLogCall implements QueuingPlotInterface.PendingCall
{
	@Override
	public void apply(PlotInterface target)
	{
		target.sendDebugLog();
	}
}
