/*
 * Defers a getProperties request. When applied, it wraps the stored raw callback in a typed one
 * that forwards the properties map unchanged.
 */
package com.calravik.retail.android;

import java.util.Map;

public final class PropertiesCall implements QueuingPlotInterface.PendingCall
{
	public final Plot.PlotCallback callback;

	public PropertiesCall(Plot.PlotCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void apply(PlotInterface target)
	{
		target.getProperties(new Plot.PlotCallback<Map<String,String>>()
		{
			@Override
			public void apply(Map<String,String> value)
			{
				callback.apply(value);
			}
		});
	}
}
