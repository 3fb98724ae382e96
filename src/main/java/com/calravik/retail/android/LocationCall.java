/*
 * Stores a Location so a queued test location can later be handed, unchanged, to sendTestLocation
 * on the target.
 */
package com.calravik.retail.android;

import android.location.Location;

public final class LocationCall implements QueuingPlotInterface.PendingCall
{
	public final Location location;

	public LocationCall(Location location) { this.location = location; }

	@Override
	public void apply(PlotInterface target)
	{
		target.sendTestLocation(location);
	}
}
