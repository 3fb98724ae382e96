/*
 * Deferred clearSentGeotriggers request with no state; applying it just calls the target.
 */
package com.calravik.retail.android;

public final class ClearGeotriggersCall implements QueuingPlotInterface.PendingCall
{
	@Override
	public void apply(PlotInterface target)
	{
		target.clearSentGeotriggers();
	}
}
