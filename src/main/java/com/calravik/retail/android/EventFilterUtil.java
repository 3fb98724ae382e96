/*
 * Unpacks the events extra of an incoming intent into an EventFilter. The filter later publishes a
 * chosen subset back to PlotBroadcastHandler as a plot.StoreEvents intent. createFilter builds the
 * filter, and filter may then run once; after it, the filter option is reset to None. Both steps
 * log every event when PlotLogger is enabled.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.calravik.retail.android.internal.di.BroadcastHandler;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.helpers.PlotLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class EventFilterUtil
{
	public static final class EventFilter
	{
		public final Context context;
        public Option<PlotContext> filterOption;
		public final List<Event> events;

		public boolean filtered = false;

        public EventFilter(Context context, List<Event> events, Option<PlotContext> filterOption)
		{
			this.context = context;
			this.events = events;
			this.filterOption = filterOption;
		}

        /**
         * Filter the list of events and publish them as plot.StoreEvents containing only valid events.
         * @param validEvents List of matching events.
         */
		public void filter(List<Event> validEvents)
        {
			// A second call throws. The flag is set before any other work, so even a failed
			// attempt blocks retries.
			if (filtered) {
				throw new IllegalStateException("Events already filtered");
			}
			filtered = true;

			// Null means no event passed and publishes an empty list. Any other List type is
			// copied, because putParcelableArrayListExtra takes an ArrayList.
			if (validEvents == null) {
				validEvents = new ArrayList<>(0);
			}
			else if (!(validEvents instanceof ArrayList<?>))
            {
				validEvents = new ArrayList<>(validEvents);
			}

			if (PlotLogger.enabled) {
				PlotLogger.logDebug(context, this.filterOption, "EventFilterUtil", String.format("%s Events passed", validEvents.size()));
				for (Event event : validEvents) {
					PlotLogger.logDebug(context, this.filterOption, "EventFilterUtil", "%s", event.toString());
				}
			}

			Intent intent = new Intent("plot.StoreEvents", null, context, PlotBroadcastHandler.class);
			intent.putParcelableArrayListExtra("events", (ArrayList<? extends Parcelable>) validEvents);
			BroadcastHandler.handleBroadcast("EventFilterUtil", context, intent);

			this.filterOption = None.getInstance();
		}
	}

	public static EventFilter createFilter(Intent intent, Context context, Option<PlotContext> filterOption)
    {
		Objects.requireNonNull(context, "context");
		// Event is a custom Parcelable, so the extras class loader has to be set before the list
		// is unmarshalled, or the class cannot be found.
		intent.setExtrasClassLoader(Event.class.getClassLoader());
		List<Event> eventsList = new ArrayList<>();

        // The intent must carry an events extra: getParcelableArrayListExtra returns null when it
        // is absent. Each element is cast to Event.
        for (Parcelable parcelable : intent.getParcelableArrayListExtra("events"))
        {
            Event event = (Event) parcelable;
            eventsList.add(event);
        }

		// The guard keeps formatting and per-event toString from running unless PlotLogger is
		// enabled.
		if (PlotLogger.enabled) {
			PlotLogger.logDebug(context, filterOption, "EventFilterUtil", String.format(Locale.US, "Received %d events for filter", eventsList.size()));
			for (Event event : eventsList)
            {
                PlotLogger.logDebug(context, filterOption, "EventFilterUtil", "%s", event.toString());
            }
		}

		return new EventFilter(context, eventsList, filterOption);
	}
}
