/*
 * Turns a notification filter broadcast into a Batch and routes the app's selection back.
 * createBatch reads the "notifications" list and the test id extra named by
 * NotificationFilterBroadcastReceiverAsync.TEST_ID. The app then calls sendNotifications once.
 * With a testId, the selection is stored under that id in the receiver's shared map, and waiters
 * on its lock are woken. Otherwise the selected list and the full list are sent to
 * PlotBroadcastHandler through BroadcastHandler.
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

public final class NotificationFilterUtil
{
	/**
	 * The notifications of one filter broadcast. sendNotifications hands the selection back to the
	 * library as "com.calravik.internal.showNotifications", or records it for a test intent.
	 */
	public static final class Batch
	{
		public final Context context;
		public final ArrayList<FilterableNotification> notifications;
		public final Option<PlotContext> plotContext;
		public final String testId;
		/**
		 * Set by the first sendNotifications call, so a second call throws instead of showing
		 * notifications twice; the flag itself is not synchronized.
		 */
		public boolean sent = false;

		public Batch(Context context, ArrayList<FilterableNotification> notifications, Option<PlotContext> plotContext, String testId)
		{
			this.context = context;
			this.notifications = notifications;
			this.plotContext = plotContext;
			this.testId = testId;
		}

		public List<FilterableNotification> getNotifications()
		{
			// Returns a copy, so the app's edits to the list leave notificationsAll unchanged.
			return new ArrayList<>(notifications);
		}

		public void sendNotifications(List<FilterableNotification> selected)
		{
			if (sent) {
				throw new IllegalStateException("Notifications already sent");
			}
			sent = true;
			// A null selection means nothing is shown. Copying decouples the sent list from later
			// edits by the caller.
			ArrayList<FilterableNotification> selectedList = selected == null ? new ArrayList<FilterableNotification>(0) : new ArrayList<>(selected);

			if (testId != null) {
				// The put and notifyAll happen under the same lock the waiting side uses, so a
				// waiter cannot miss the stored result between checking the map and waiting.
				synchronized (NotificationFilterBroadcastReceiverAsync.lock) {
					NotificationFilterBroadcastReceiverAsync.testedNotifications.put(testId, selectedList);
					NotificationFilterBroadcastReceiverAsync.lock.notifyAll();
				}
				return;
			}

			Intent intent = new Intent("com.calravik.internal.showNotifications", null, context, PlotBroadcastHandler.class);
			intent.putParcelableArrayListExtra("notificationsSelected", selectedList);
			intent.putParcelableArrayListExtra("notificationsAll", notifications);
			// The context id from plotContext travels with the intent, so the receiving handler
			// can tell which context the selection belongs to.
			NotificationLookup.addContextIdExtra(intent, plotContext);
			BroadcastHandler.handleBroadcast("NotificationFilterUtil", context, intent);
		}
	}

	public static boolean isNotificationFilterBroadcastReceiverIntent(Context context, Intent intent)
	{
		return PackageIntents.qualifiedName(context, "plot.FilterNotifications").equals(intent.getAction());
	}

	public static Batch createBatch(Intent intent, Context context, Option<PlotContext> plotContext)
	{
		// The class loader must be set before the list extra is read, so the
		// FilterableNotification parcelables can be rebuilt.
		intent.setExtrasClassLoader(FilterableNotification.class.getClassLoader());
		ArrayList<FilterableNotification> notifications = new ArrayList<>();
		// The intent must carry a "notifications" list. Each element is cast to
		// FilterableNotification, so an element of another type fails with ClassCastException.
		for (Parcelable parcelable : intent.getParcelableArrayListExtra("notifications")) {
			notifications.add((FilterableNotification) parcelable);
		}
		return new Batch(context, notifications, plotContext, intent.getStringExtra(NotificationFilterBroadcastReceiverAsync.TEST_ID));
	}
}
