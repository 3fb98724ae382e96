/*
 * Deferred disable request with no state; applying it calls disable on the target.
 */
package com.calravik.retail.android;

public final class DisableCall implements QueuingPlotInterface.PendingCall
{
	@Override
	public void apply(PlotInterface target)
	{
		target.disable();
	}
}
