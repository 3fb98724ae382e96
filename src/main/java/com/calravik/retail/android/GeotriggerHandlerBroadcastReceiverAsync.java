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

/**
 * Receiver for geotrigger handler intents. Create a subclass
 * and override the {@link #handleGeotriggers(List, GeotriggerHandlerCallback)} method.
 */
public abstract class GeotriggerHandlerBroadcastReceiverAsync extends BroadcastReceiver {
  public Context appContext = null;

  public Context getContext() {
    return appContext;
  }

  /**
   * Handles the geotriggers of a received batch on a background thread. Report the handled
   * geotriggers through {@link GeotriggerHandlerCallback#passGeotriggers(List)}.
   *
   * @param geotriggers The geotriggers to handle
   * @param callback The callback that receives the handled geotriggers
   */
  public abstract void handleGeotriggers(List<Geotrigger> geotriggers, GeotriggerHandlerCallback callback);

  /**
   * Shared by all subclasses: the test ids and the recorded results, guarded by lock.
   */
  public static final Random random = new Random();
  public static final HashMap<String, List<Geotrigger>> testedGeotriggers = new HashMap<>(0);
  public static final Object lock = new Object();

  /**
   * Creates an intent for testing a subclass with the given geotriggers. The intent carries a
   * random test id.
   *
   * @return Intent
   */
  public static Intent createTestHandlerIntent(Context context, List<Geotrigger> geotriggers) {
    String expectedAction = PackageIntents.qualifiedName(context, "plot.HandleGeotriggers");
    Intent out = new Intent(expectedAction);

    // putParcelableArrayListExtra needs an ArrayList, so any List is copied first.
    ArrayList<Geotrigger> geotriggerList = new ArrayList<>(geotriggers.size());
    geotriggerList.addAll(geotriggers);
    // nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, sent as a decimal string.
    String testId = Integer.toString(random.nextInt(Integer.MAX_VALUE));

    out.putExtra("testId", testId);
    out.putParcelableArrayListExtra("geotriggers", geotriggerList);
    return out;
  }

  /**
   * Returns the geotriggers recorded for the test id of the given intent, waiting up to three
   * times one second for them.
   * @param intent An intent created by createTestHandlerIntent
   * @return The recorded geotriggers, or null when none were recorded or the wait was interrupted
   */
  public static List<Geotrigger> getTestedGeotriggersForIntent(Intent intent) {
    // wait releases the monitor, so a writer holding lock can add a result and notify while this
    // thread waits. There are at most three waits of one second, returning as soon as a result
    // appears.
    synchronized(lock) {
      for (int i = 0; i < 3; i++) {
        List<Geotrigger> result = testedGeotriggers.get(intent.getStringExtra("testId"));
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
    // One last lookup after the third wait, made under the lock.
    synchronized(lock) {
      return testedGeotriggers.get(intent.getStringExtra("testId"));
    }
  }

  @Override
  public final void onReceive(final Context context, Intent intent) {
    try {
      appContext = context.getApplicationContext();

      int idx = intent.getIntExtra("lockIndex", -1);
      // Without a lock index or a test id the broadcast is dropped and no task starts. Each
      // accepted broadcast gets its own new thread.
      if (idx >= 0 || intent.hasExtra("testId")) {
        BroadcastLockFactory broadcastLockFactory = (BroadcastLockFactory) PlotServices.getServices(context);
        EntryCallback lock = broadcastLockFactory.getLock(idx);
        if (lock != null) {
          lock.onError("GeotriggerHandlerReceiverAsync");
        }
        ServiceContainer.getInstance(context);
        NotificationLookup filterSettings = ServiceContainer.instance.getDataStore();
        (new Thread(new GeotriggerHandlerTask(appContext, lock, intent, filterSettings))).start();
      }
    } catch (Exception ex) {
      PlotLogger.logError(context, "GeotriggerHandlerReceiverAsync", "Unhandled exception in onReceive", ex);
    }
  }

  /**
   * Handed to handleGeotriggers; pass the handled geotriggers to {@link #passGeotriggers(List)}.
   */
  public final class GeotriggerHandlerCallback {
    public GeotriggerHandlerTask task;

    public GeotriggerHandlerCallback(GeotriggerHandlerTask task) {
      this.task = task;
    }

    /**
     * Exceptions from the batch are logged here rather than thrown to the subclass.
     */
    public final void passGeotriggers(List<Geotrigger> geotriggers) {
      GeotriggerHandlerTask task = this.task;
      try {
        task.batch.markGeotriggersHandled(geotriggers);
      } catch (Exception ex) {
        PlotLogger.logError(task.context, "GeotriggerHandlerReceiverAsync", "Unhandled exception in GeotriggerHandlerAsync", ex);
      }
    }
  }

  /**
   * The lock is completed in finally as soon as handleGeotriggers returns, not when
   * passGeotriggers is called. A subclass that reports later does so after the lock is completed.
   */
  public final class GeotriggerHandlerTask implements Runnable {
    public Context context;
    public EntryCallback lock;
    public Intent intent;
    public NotificationLookup filterSettings;
    public GeotriggerHandlerUtil.Batch batch;

    public GeotriggerHandlerTask(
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
          if (GeotriggerHandlerUtil.isGeotriggerHandlerBroadcastReceiverIntent(context, intent)) {
            // Runs before the settings lookup and batch creation below.
            Plot.prepare(context);
            Option<PlotContext> triggerContext = filterSettings.findByIntent(intent);
            // Set before the callback is created, so passGeotriggers always finds a batch.
            batch = GeotriggerHandlerUtil.createBatch(intent, context, triggerContext);
            List<Geotrigger> geotriggers = batch.getGeotriggers();
            handleGeotriggers(geotriggers, new GeotriggerHandlerCallback(this));
          }
        } finally {
          if (lock != null) {
            lock.onComplete("GeotriggerHandlerReceiverAsync");
          }
        }
      } catch (Exception ex) {
        PlotLogger.logError(context, "GeotriggerHandlerReceiverAsync", "Unhandled exception in GeotriggerHandlerAsync", ex);
      }
    }
  }
}
