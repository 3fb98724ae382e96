/*
 * Holds an advertiser id and opt-out flag so a queued call can later pass both, unchanged, to
 * setAdvertiserId on the target.
 */
package com.calravik.retail.android;

public final class AdvertiserIdCall implements QueuingPlotInterface.PendingCall
{
	public final String advertiserId;
	public final boolean optOut;

	public AdvertiserIdCall(String advertiserId, boolean optOut)
    {
		this.advertiserId = advertiserId;
		this.optOut = optOut;
	}

	@Override
	public void apply(PlotInterface target)
	{
		target.setAdvertiserId(this.advertiserId, this.optOut);
	}
}
