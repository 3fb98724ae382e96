/*
 * Runs a subclass's event filter off the main thread for each received broadcast. onReceive stores
 * the application context, looks up the lock named by the intent's lockIndex extra, calls its
 * onError, reads the data store from ServiceContainer and queues a FilterEventsTask on this
 * receiver's single-thread executor. The task checks the intent action against the
 * package-qualified "plot.FilterEvents", builds an EventFilter, hands a copy of its events to
 * filterEvents and passes the result back to filter. The lock's onComplete runs in a finally block
 * whether or not the action matched or the work threw.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.di.ServiceContainer;
import com.calravik.retail.android.internal.di.PlotServices;
import com.calravik.retail.android.internal.helpers.BroadcastLockFactory;
import com.calravik.retail.android.internal.helpers.PackageIntents;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Receiver for event filter intents. Create a subclass and override the {@link
 * #filterEvents(List)} method; the events it returns are the ones that are kept.
 */
public abstract class EventFilterBroadcastReceiver extends BroadcastReceiver {
  public Context appContext = null;
  /**
   * One worker per receiver instance, so queued tasks run one at a time in arrival order.
   */
  public ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

  {
    // Let the worker thread end once it has been idle for a while.
    executor.setKeepAliveTime(1, TimeUnit.SECONDS);
    executor.allowCoreThreadTimeOut(true);
  }

  /**
   * Null until the first onReceive sets it.
   */
  public Context getContext() {
    return appContext;
  }

  @Override
  public final void onReceive(final Context context, final Intent intent) {
    try {
      appContext = context.getApplicationContext();
      // Gives -1 when the extra is missing; getLock may return null, and every later use of the
      // lock checks for that.
      int idx = intent.getIntExtra("lockIndex", -1);
      // A failed cast or lookup lands in the catch below and is only logged, so no task is queued.
      BroadcastLockFactory broadcastLockFactory = (BroadcastLockFactory) PlotServices.getServices(context);
      EntryCallback lock = broadcastLockFactory.getLock(idx);
      if (lock != null) {
        lock.onError("EventFilterReceiver");
      }
      ServiceContainer.getInstance(context);
      NotificationLookup filterSettings = ServiceContainer.instance.getDataStore();
      // onReceive returns as soon as the task is queued; the filtering happens on the executor
      // thread.
      executor.execute(new FilterEventsTask(appContext, lock, intent, filterSettings));
    } catch (Exception ex) {
      PlotLogger.logError(context, "EventFilterReceiver", "Unhandled exception in onReceive", ex);
    }
  }

  /**
   * Non-static so that run can call the enclosing receiver's filterEvents.
   */
  public final class FilterEventsTask implements Runnable {
    public final Context context;
    public final EntryCallback lock;
    public final Intent intent;
    public final NotificationLookup filterSettings;

    public FilterEventsTask(
      Context context, EntryCallback lock, Intent intent, NotificationLookup filterSettings) {
      this.context = context;
      this.lock = lock;
      this.intent = intent;
      this.filterSettings = filterSettings;
    }

    @Override
    public final void run() {
      try {
        try {
          String expectedAction = PackageIntents.qualifiedName(context, "plot.FilterEvents");
          if (expectedAction.equals(intent.getAction())) {
            Option<PlotContext> triggerContext = filterSettings.findByIntent(intent);
            EventFilterUtil.EventFilter eventFilter = EventFilterUtil.createFilter(intent, context, triggerContext);
            // The subclass gets a fresh list, so adding or removing items in it leaves
            // eventFilter.events unchanged.
            ArrayList<Event> events = new ArrayList<>(eventFilter.events);
            List<Event> filterResult = EventFilterBroadcastReceiver.this.filterEvents(events);
            eventFilter.filter(filterResult);
          }
        } finally {
          // In a finally block so that onComplete follows onError even when the action differs or
          // filtering throws.
          if (lock != null) {
            lock.onComplete("EventFilterReceiver");
          }
        }
      } catch (Exception ex) {
        PlotLogger.logError(context, "EventFilterReceiver", "Unhandled exception in EventFilter", ex);
      }
    }
  }

  /**
   * Filters the events carried by the received intent.
   *
   * @param events The events to filter.
   * @return The events that are kept.
   */
  public abstract List<Event> filterEvents(List<Event> events);
}
