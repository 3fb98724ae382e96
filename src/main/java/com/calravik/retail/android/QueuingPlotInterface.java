/*
 * Stores calls as PendingCall objects in FIFO order until setTarget attaches the real
 * implementation, then drains them and forwards later calls directly. One lock guards accepting
 * and pending, so a call enqueued during draining is appended and still runs in order before
 * accepting turns false. Query methods are not queued: before a target exists, the list getters
 * give empty lists and isEnabled gives false. getLocationServicesRequestedDate and
 * setLocationUpdateInterval throw instead.
 */
package com.calravik.retail.android;

import android.location.Location;

import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

/**
 * Plot interface that queues calls until the target interface is set.
 */
public final class QueuingPlotInterface implements PlotInterface
{
	public interface PendingCall
	{
		void apply(PlotInterface plot);
	}

	/**
	 * Guards accepting and pending together. target is written under it but read without it, which
	 * is why target is volatile.
	 */
	public final Object lock = new Object();
	public volatile PlotInterface target = null;
	/**
	 * True until setTarget finds the queue empty; after that, enqueue applies calls at once
	 * instead of storing them.
	 */
	public boolean accepting = true;
	public LinkedList<PendingCall> pending = new LinkedList<>();

    public QueuingPlotInterface() { }

	public void setTarget(PlotInterface plotInterface)
	{
		synchronized (lock)
        {
			// setTarget may succeed only once; a second call throws before touching the queue.
			if (target != null)
				throw new IllegalStateException("Target already set");

			target = plotInterface;
		}

		PendingCall call;
        // Each call is removed under the lock but applied outside it, so concurrent enqueues can
        // still append while a call runs. accepting turns false only in the same locked step that
        // sees the queue empty.
        while (true)
        {
			synchronized (lock)
            {
				if (pending.isEmpty()) {
					accepting = false;
					call = null;
				} else {
					call = pending.removeFirst();
				}
			}

			if (call == null)
				break;

			call.apply(target);
		}
	}

	@Override
	public void sendDebugLog()
    {
		enqueue(new DebugLogCall());
	}

	@Override
	public Collection<BaseTrigger> getNearestNotifications()
    {
		// Not queued: before setTarget this returns an empty list immediately rather than waiting.
		if (target != null)
			return target.getNearestNotifications();
		else
			return Collections.emptyList();
	}

	@Override
	public Collection<SentNotification> getSentNotifications()
    {
		if (target != null)
			return target.getSentNotifications();
		else
			return Collections.emptyList();
	}

	@Override
	public void enable()
	{
		enqueue(new EnableCall());
	}

	@Override
	public void disable()
	{
		enqueue(new DisableCall());
	}

	@Override
	public Collection<SentGeotrigger> getSentGeotriggers()
	{
		if (target != null)
			return target.getSentGeotriggers();
		else
			return Collections.emptyList();
	}

	@Override
	public void clearAllData()
    {
        enqueue(new ClearDataCall());
    }

	@Override
	public Option<Long> getLocationServicesRequestedDate()
	{
		// Unlike the list getters, this fails with IllegalStateException before setTarget.
		if (target == null)
			throw new IllegalStateException("Initialization not complete");
		return target.getLocationServicesRequestedDate();
	}

	@Override
	public void clearSentGeotriggers()
	{
		enqueue(new ClearGeotriggersCall());
	}

	@Override
	public boolean isEnabled()
	{
		// False before setTarget, otherwise whatever the target reports.
		return target != null && target.isEnabled();
	}

	@Override
	public void getProperties(Plot.PlotCallback<Map<String, String>> callback)
	{
		enqueue(new PropertiesCall(callback));
	}

	@Override
	public void sendAttributionEvent(String actionName, String itemId)
	{
		enqueue(new AttributionEventCall(actionName, itemId));
	}

	/**
	 * Chooses under the lock whether to store or apply, and applies outside it. accepting only
	 * becomes false after target has been assigned, so the apply branch always sees a non-null
	 * target.
	 */
	public void enqueue(PendingCall call)
	{
		boolean applyNow;
		synchronized (lock)
		{
			applyNow = !accepting;
			if (!applyNow)
				pending.add(call);
		}

		if (applyNow)
			call.apply(target);
	}

	@Override
	public void setAdvertiserId(String advertiserId, boolean optOut)
	{
		enqueue(new AdvertiserIdCall(advertiserId, optOut));
	}

	@Override
	public void addSegmentationProperty(String key, String value)
	{
		enqueue(new SegmentationPropertyCall(key, value));
	}

	@Override
	public void setLocationUpdateInterval(long interval) {
		// Needs a target already set, like getLocationServicesRequestedDate; the call is forwarded
		// unqueued.
		if (target == null)
			throw new IllegalStateException("Initialization not complete");
		target.setLocationUpdateInterval(interval);
	}

	@Override
	public void clearSentNotifications()
	{
		enqueue(new ClearNotificationsCall());
	}

	@Override
	public void configure(String publicToken, Option<Integer> smallIcon, Option<Integer> accentColor, String smallIconResourceName, String accentColorResourceName, String notificationChannelName, Integer maxGeofencesMonitored, boolean forceUpdate, boolean startPlot, Boolean emulatorTesting, Option<Boolean> enableCombinedMonitoring, Option<Boolean> enableBackgroundLocation)
	{
		enqueue(new SetupCall(publicToken, smallIcon, accentColor, smallIconResourceName, accentColorResourceName, notificationChannelName, maxGeofencesMonitored, forceUpdate, startPlot, emulatorTesting, enableCombinedMonitoring, enableBackgroundLocation));
	}

	@Override
	public void sendTestLocation(Location location)
	{
		enqueue(new LocationCall(location));
	}

	@Override
	public void getContextualPage(RequestContextualPageCallback callback)
	{
		enqueue(new ContextualPageCall(callback));
	}

	@Override
	public void sendRegionTrigger(Collection<Map<String, String>> events, TriggerType triggerType, Map<String, String> extra)
	{
		enqueue(new RegionTriggerCall(events, triggerType, extra));
	}

	@Override
	public void getToken(Plot.PlotCallback<String> callback)
	{
		enqueue(new TokenCall(callback));
	}
}
