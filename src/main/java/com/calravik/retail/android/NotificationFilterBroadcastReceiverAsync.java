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
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receiver for notification filter intents. Create a subclass
 * and override the {@link #filterNotifications(List, NotificationFilterCallback)} method.
 */
public abstract class NotificationFilterBroadcastReceiverAsync extends BroadcastReceiver {
  public Context appContext = null;

  public Context getContext() {
    return appContext;
  }

  /**
   * Filters the notifications of a received batch on a background thread. Pass the notifications
   * to send to {@link NotificationFilterCallback#passNotifications(List)}.
   *
   * @param notifications This is the list of notifications to filter
   * @param callback The callback that receives the notifications to send
   */
  public abstract void filterNotifications(List<FilterableNotification> notifications, NotificationFilterCallback callback);

  /**
   * Shared by all subclasses: the test ids and the recorded results, guarded by lock.
   */
  public static final Random random = new Random();
  public static final HashMap<String, List<FilterableNotification>> testedNotifications = new HashMap<>(0);
  public static final Object lock = new Object();
  /**
   * Extra key under which the test id travels; the lookup below reads the same key.
   */
  public static final String TEST_ID = "testId";

  /**
   * Creates an intent for testing a subclass with the given notifications. The intent carries a
   * random test id.
   *
   * @return Intent
   */
  public static Intent createTestFilterIntent(Context context, List<FilterableNotification> notifications) {
    String expectedAction = PackageIntents.qualifiedName(context, "plot.FilterNotifications");
    Intent out = new Intent(expectedAction);

    // Copied into an ArrayList because putParcelableArrayListExtra requires one.
    ArrayList<FilterableNotification> notificationList = new ArrayList<>(notifications);
    // Value from 0 to 2147483646, sent as a decimal string.
    String testId = Integer.toString(random.nextInt(Integer.MAX_VALUE));

    out.putExtra(TEST_ID, testId);
    out.putParcelableArrayListExtra("notifications", notificationList);
    return out;
  }

  /**
   * Returns the notifications recorded for the test id of the given intent, waiting up to three
   * times one second for them.
   * @param intent An intent created by createTestFilterIntent
   * @return The recorded notifications, or null when none were recorded or the wait was interrupted
   */
  public static List<FilterableNotification> getTestedNotificationsForIntent(Intent intent) {
    // wait releases the monitor while waiting, so a writer holding lock can record a result and
    // notify. There are up to three one-second waits; the method returns early once a result
    // appears, and returns null on interrupt.
    synchronized(lock) {
      for (int i = 0; i < 3; i++) {
        List<FilterableNotification> result = testedNotifications.get(intent.getStringExtra(TEST_ID));
        if (result != null) {
          return result;
        }
        try {
          lock.wait(1000);
        } catch (InterruptedException e) {
          return null;
        }
      }
    }
    // Final lookup after the last wait, made under the lock.
    synchronized(lock) {
      return testedNotifications.get(intent.getStringExtra(TEST_ID));
    }
  }

  /**
   * Static and single-threaded, so filter tasks from all instances of every subclass run one at a
   * time in submission order.
   */
  public static final ExecutorService executor = Executors.newFixedThreadPool(1);

  @Override
  public final void onReceive(final Context context, Intent intent) {
    try {
      appContext = context.getApplicationContext();

      int idx = intent.getIntExtra("lockIndex", -1);
      // Broadcasts without a lock index or a test id are ignored.
      if (idx >= 0 || intent.hasExtra(TEST_ID)) {
        BroadcastLockFactory broadcastLockFactory = (BroadcastLockFactory) PlotServices.getServices(context);
        EntryCallback lock = broadcastLockFactory.getLock(idx);
        if (lock != null) {
          lock.onError("NotificationFilterReceiverAsync");
        }
        ServiceContainer.getInstance(context);
        NotificationLookup filterSettings = ServiceContainer.instance.getDataStore();
        executor.submit(new NotificationFilterTask(appContext, lock, intent, filterSettings));
      }
    } catch (Exception ex) {
      PlotLogger.logError(context, "NotificationFilterReceiverAsync", "Unhandled exception in onReceive", ex);
    }
  }

  public final class NotificationFilterCallback {
    public NotificationFilterTask task;

    public NotificationFilterCallback(NotificationFilterTask task) {
      this.task = task;
    }

    /**
     * Errors from sending are logged, not passed back to the subclass.
     */
    public final void passNotifications(List<FilterableNotification> filterableNotifications) {
      NotificationFilterTask task = this.task;
      try {
        task.batch.sendNotifications(filterableNotifications);
      } catch (Exception ex) {
        PlotLogger.logError(task.context, "NotificationFilterReceiverAsync", "Unhandled exception in NotificationFilter", ex);
      }
    }
  }

  /**
   * The finally block completes the lock as soon as filterNotifications returns, so notifications
   * passed later are sent after the lock is completed.
   */
  public final class NotificationFilterTask implements Runnable {
    public Context context;
    public EntryCallback lock;
    public Intent intent;
    public NotificationLookup filterSettings;
    public NotificationFilterUtil.Batch batch;

    public NotificationFilterTask(Context context, EntryCallback lock, Intent intent, NotificationLookup filterSettings) {
      this.context = context;
      this.lock = lock;
      this.intent = intent;
      this.filterSettings = filterSettings;
    }

    @Override
    public final void run() {
      try {
        try {
          if (NotificationFilterUtil.isNotificationFilterBroadcastReceiverIntent(context, intent)) {
            Plot.prepare(context);
            Option<PlotContext> triggerContext = filterSettings.findByIntent(intent);
            // Assigned before the callback is built, so passNotifications always has a batch.
            batch = NotificationFilterUtil.createBatch(intent, context, triggerContext);
            List<FilterableNotification> notifications = batch.getNotifications();
            filterNotifications(notifications, new NotificationFilterCallback(this));
          }
        } finally {
          if (lock != null) {
            lock.onComplete("NotificationFilterReceiverAsync");
          }
        }
      } catch (Exception ex) {
        PlotLogger.logError(context, "NotificationFilterReceiverAsync", "Unhandled exception in NotificationFilter", ex);
      }
    }
  }
}
