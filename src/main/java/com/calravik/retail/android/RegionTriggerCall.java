/*
 * Keeps the region maps, trigger type and properties of a region trigger so it can be replayed
 * later through sendRegionTrigger. The collections are held by reference, not copied, so any
 * change the caller makes before replay is seen by the target.
 */
package com.calravik.retail.android;

import java.util.Collection;
import java.util.Map;

public final class RegionTriggerCall implements QueuingPlotInterface.PendingCall
{
	public final Collection<Map<String, String>> regions;
	public final TriggerType triggerType;
	public final Map<String, String> properties;

	public RegionTriggerCall(Collection<Map<String, String>> regions, TriggerType triggerType, Map<String, String> properties)
	{
		this.regions = regions;
		this.triggerType = triggerType;
		this.properties = properties;
	}

	@Override
	public void apply(PlotInterface target)
	{
		target.sendRegionTrigger(regions, triggerType, properties);
	}
}
