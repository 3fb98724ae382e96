/*
 * Deferred enable request with no state; applying it calls enable on the target.
 */
package com.calravik.retail.android;

public final class EnableCall implements QueuingPlotInterface.PendingCall
{
	@Override
	public void apply(PlotInterface target)
	{
		target.enable();
	}
}
