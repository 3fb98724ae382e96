/*
 * Contract for monitors. onActivities receives a ListHolder, setEventMarker attaches an
 * EventMarker, and stopMonitoring takes an Action. Both onActivities and stopMonitoring also carry
 * an EntryCallback and an optional PlotContext.
 */
package com.calravik.retail.android.internal.monitor;

import com.calravik.retail.android.internal.beacon.Action;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.ListHolder;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

public interface Monitor {
	void onActivities(ListHolder holder, EntryCallback event, Option<PlotContext> context);
	void setEventMarker(EventMarker marker);
	void stopMonitoring(Action fenceEvent, EntryCallback event, Option<PlotContext> context);
}
