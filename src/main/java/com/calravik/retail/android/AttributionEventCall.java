/*
 * Captures an action name and item id so that an attribution event can be replayed later through
 * sendAttributionEvent on whichever target receives it.
 */
package com.calravik.retail.android;

public final class AttributionEventCall implements QueuingPlotInterface.PendingCall
{
    public final String actionName;
    public final String itemId;

    public AttributionEventCall(String actionName, String itemId)
    {
        this.actionName = actionName;
        this.itemId = itemId;
    }

    @Override
    public void apply(PlotInterface target)
    {
        target.sendAttributionEvent(this.actionName, this.itemId);
    }
}
