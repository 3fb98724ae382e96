/*
 * Stores a key and value pair so a queued segmentation property can later go to
 * addSegmentationProperty; null checks happen in BasicPlotInterface, not here.
 */
package com.calravik.retail.android;

public final class SegmentationPropertyCall implements QueuingPlotInterface.PendingCall
{
	public final String key;
	public final String value;

	public SegmentationPropertyCall(String key, String value)
    {
        this.key = key;
		this.value = value;
	}

	@Override
	public void apply(PlotInterface target)
	{
		target.addSegmentationProperty(this.key, this.value);
	}
}
