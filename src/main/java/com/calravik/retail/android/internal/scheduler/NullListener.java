/*
 * Implements Monitor with three methods that do nothing: no activity, marker or stop request is
 * acted on, and the EntryCallback passed in is never called. LocationProviders.createMonitor hands
 * out a new instance on each call.
 */
package com.calravik.retail.android.internal.scheduler;

import com.calravik.retail.android.internal.beacon.Action;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.ListHolder;
import com.calravik.retail.android.internal.monitor.EventMarker;
import com.calravik.retail.android.internal.monitor.Monitor;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

public final class NullListener implements Monitor {
    public NullListener() {
    }

    @Override
    public final void onActivities(ListHolder holder, EntryCallback callback, Option<PlotContext> option) {
    }

    @Override
    public final void setEventMarker(EventMarker marker) {
    }

    @Override
    public final void stopMonitoring(Action action, EntryCallback callback, Option<PlotContext> option) {
    }
}
