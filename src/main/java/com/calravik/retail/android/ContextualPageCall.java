/*
 * Keeps the caller's callback so a queued contextual page request can later be passed, unchanged,
 * to getContextualPage on the target.
 */
package com.calravik.retail.android;

public final class ContextualPageCall implements QueuingPlotInterface.PendingCall
{
	public final RequestContextualPageCallback callback;

	public ContextualPageCall(RequestContextualPageCallback callback) { this.callback = callback; }

	@Override
	public void apply(PlotInterface target)
	{
		target.getContextualPage(callback);
	}
}
