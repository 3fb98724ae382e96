/*
 * Deferred clearAllData request; it carries no state and simply forwards to the target.
 */
package com.calravik.retail.android;

public final class ClearDataCall implements QueuingPlotInterface.PendingCall
{
    @Override
    public void apply(PlotInterface target)
    {
        target.clearAllData();
    }
}
