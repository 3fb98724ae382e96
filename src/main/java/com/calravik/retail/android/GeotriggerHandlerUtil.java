/*
 * Turns a geotrigger handler broadcast into a Batch and routes the app's answer back. createBatch
 * reads the "geotriggers" list and the "testId" extra. The app then calls markGeotriggersHandled
 * once. With a testId, the handled list is stored under that id in
 * GeotriggerHandlerBroadcastReceiverAsync's shared map, and threads waiting on its lock are woken.
 * Otherwise the handled list and the full list are sent to PlotBroadcastHandler through
 * BroadcastHandler.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.di.BroadcastHandler;
import com.calravik.retail.android.internal.helpers.PackageIntents;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.List;

public final class GeotriggerHandlerUtil
{
	/**
	 * The geotriggers of one handler broadcast. markGeotriggersHandled reports the handled ones back
	 * to the library as "com.calravik.internal.markGeotriggersHandled", or records them for a test
	 * intent.
	 */
	public static final class Batch
	{
		public final Context context;
		public final ArrayList<Geotrigger> geotriggers;
		public final Option<PlotContext> plotContext;
		public final String testId;
		/**
		 * Set by the first markGeotriggersHandled call so that a result is reported only once; the
		 * flag itself is not synchronized.
		 */
		public boolean handled = false;

		public Batch(Context context, ArrayList<Geotrigger> geotriggers, Option<PlotContext> plotContext, String testId)
		{
			this.context = context;
			this.geotriggers = geotriggers;
			this.plotContext = plotContext;
			this.testId = testId;
		}

		public List<Geotrigger> getGeotriggers()
		{
			// Returns a copy, so the caller can edit or filter the list without changing what the
			// batch reports as "all".
			return new ArrayList<>(geotriggers);
		}

		public void markGeotriggersHandled(List<Geotrigger> handledGeotriggers)
		{
			if (handled) {
				throw new IllegalStateException("Geotriggers already handled");
			}
			handled = true;
			// A null argument counts as "none handled". The list is copied, so later changes by
			// the caller do not affect the recorded or sent result.
			ArrayList<Geotrigger> handledList = handledGeotriggers == null ? new ArrayList<Geotrigger>(0) : new ArrayList<>(handledGeotriggers);

			if (testId != null) {
				synchronized (GeotriggerHandlerBroadcastReceiverAsync.lock) {
					GeotriggerHandlerBroadcastReceiverAsync.testedGeotriggers.put(testId, handledList);
					// notifyAll wakes every thread waiting on the lock, so each can check whether
					// the result for its own testId has arrived.
					GeotriggerHandlerBroadcastReceiverAsync.lock.notifyAll();
				}
				return;
			}

			Intent intent = new Intent("com.calravik.internal.markGeotriggersHandled", null, context, PlotBroadcastHandler.class);
			intent.putParcelableArrayListExtra("geotriggersHandled", handledList);
			intent.putParcelableArrayListExtra("geotriggersAll", geotriggers);
			NotificationLookup.addContextIdExtra(intent, plotContext);
			BroadcastHandler.handleBroadcast("GeotriggerHandlerUtil", context, intent);
		}
	}

	public static boolean isGeotriggerHandlerBroadcastReceiverIntent(Context context, Intent intent)
	{
		return PackageIntents.qualifiedName(context, "plot.HandleGeotriggers").equals(intent.getAction());
	}

	public static Batch createBatch(Intent intent, Context context, Option<PlotContext> plotContext)
	{
		// The Geotrigger class loader must be set before any extra is read; otherwise the
		// parcelables in the list could not be unmarshalled.
		intent.setExtrasClassLoader(Geotrigger.class.getClassLoader());
		ArrayList<Geotrigger> geotriggers = new ArrayList<>();
		// The intent must carry a "geotriggers" list. Each item is cast, so an element of another
		// type fails with ClassCastException.
		for (Parcelable parcelable : intent.getParcelableArrayListExtra("geotriggers")) {
			geotriggers.add((Geotrigger) parcelable);
		}
		return new Batch(context, geotriggers, plotContext, intent.getStringExtra("testId"));
	}
}
