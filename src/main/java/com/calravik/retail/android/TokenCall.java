/*
 * Defers a getToken request, handing the stored raw callback to the target as-is when applied.
 */
package com.calravik.retail.android;

public final class TokenCall implements QueuingPlotInterface.PendingCall
{
	public final Plot.PlotCallback callback;

	public TokenCall(Plot.PlotCallback callback) { this.callback = callback; }

	@Override
	public void apply(PlotInterface target)
	{
		target.getToken(callback);
	}
}
