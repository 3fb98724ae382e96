/*
 * Adapts a plain Runnable to PendingCall, so queued work runs without touching the PlotInterface
 * passed to apply.
 */
package com.calravik.retail.android;

import com.calravik.retail.android.QueuingPlotInterface.PendingCall;

public final class RunnableCallback implements PendingCall {
	public final Runnable runnable;
	
	public RunnableCallback(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public final void apply(PlotInterface plot){
		this.runnable.run();
	}
}
