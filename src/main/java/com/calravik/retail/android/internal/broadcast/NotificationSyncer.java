/*
 * Runs a sync of queued events and, when a location is given, a download of notification data,
 * storing the results through tasks on a database task queue. requestSync lets at most one sync
 * start per 30-second window. sendEventsAndSync creates a SyncSession, may show a background
 * notification and sends the first batch. The uploader reports back to the session, whose handlers
 * queue tasks that store the sent events and send the next batch until nothing is pending. Each
 * ending path hides the notification and calls the session's ResultListener with a success flag.
 */
package com.calravik.retail.android.internal.broadcast;

import static java.util.concurrent.TimeUnit.SECONDS;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.StickyNotificationValue;
import com.calravik.retail.android.internal.flatbuffers.FlatBufferReader;
import com.calravik.retail.android.internal.beacon.PerformanceTracker;
import com.calravik.retail.android.internal.dispatch.EntryListener;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.network.EventUploader;
import com.calravik.retail.android.internal.api.Handler2;
import com.calravik.retail.android.internal.api.Provider;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.database.GeofenceStore;
import com.calravik.retail.android.internal.database.GeohashStore;
import com.calravik.retail.android.internal.helpers.Holder;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.Preconditions;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.Token;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.platform.ConnectivityRegistrar;
import com.calravik.retail.android.internal.platform.DeviceStateProvider;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;
import com.calravik.retail.android.internal.messages.GeohashRecord;
import com.calravik.retail.android.internal.geohash.GeohashResponse;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class NotificationSyncer implements Callbacks {

  /**
   * Strategy that requestSync calls with a wrapped listener when a sync is allowed.
   */
  public interface Syncer {
    void sync(Callbacks.ResultListener callback);
  }

  public final EntryListener taskQueue;
  public final EventStore store;
  public final EventUploader eventSender;
  public final Clock clock;
  public final Settings settingsStore;
  public final Holder sessionTracker;
  public final SyncMarker syncListener;
  /**
   * Throttle window for requestSync, set to 30000 ms in the constructor.
   */
  public final long minSyncIntervalMs;
  public final boolean allowQuickUpdates;
  /**
   * Guards the read and update of lastSyncTime in requestSync.
   */
  public final Object lock = new Object();

  /**
   * -1 means no sync has been allowed yet. Otherwise it holds the clock time in ms at which
   * requestSync last allowed one.
   */
  public volatile long lastSyncTime = -1;

  public final GeofenceStore beaconParser;
  public final Handler2 cacheUpdater;
  public final NotificationHandle notifier;
  public final Context context;
  /**
   * Bounds in seconds for the retry interval that ErrorRetryTask computes.
   */
  public final int minRetrySeconds;
  public final int maxRetrySeconds;
  /**
   * Maximum number of events sent per request, also used as the initial capacity of each batch
   * set.
   */
  public final int batchSize;
  public final int defaultDelaySeconds;
  public final float fractionThreshold;
  public final DeviceStateProvider batteryInfo;
  public final Provider settings;
  public final PerformanceTracker metrics;

  public NotificationSyncer(final EntryListener taskQueue,
                            final EventStore store,
                            final EventUploader eventSender,
                            final Clock clock,
                            final Settings settings,
                            final GeofenceStore beaconParser,
                            final Handler2 cacheUpdater,
                            final NotificationHandle notifier,
                            final Holder sessionTracker,
                            final boolean allowQuickUpdates,
                            final Context context,
                            final DeviceStateProvider batteryInfo,
                            final Provider settingsStore2,
                            final PerformanceTracker measurementsInitializer,
                            final SyncMarker syncListener) {

    this.batteryInfo = batteryInfo;
    this.settings = settingsStore2;
    this.metrics = measurementsInitializer;

    // Only these ten dependencies are null-checked. syncListener, batteryInfo, the Provider and
    // the tracker are stored as given.
    Preconditions.requireNonNull(taskQueue);
    Preconditions.requireNonNull(store);
    Preconditions.requireNonNull(eventSender);
    Preconditions.requireNonNull(clock);
    Preconditions.requireNonNull(settings);
    Preconditions.requireNonNull(beaconParser);
    Preconditions.requireNonNull(cacheUpdater);
    Preconditions.requireNonNull(notifier);
    Preconditions.requireNonNull(context);
    Preconditions.requireNonNull(sessionTracker);

    this.taskQueue = taskQueue;
    this.store = store;
    this.eventSender = eventSender;
    this.clock = clock;
    this.settingsStore = settings;
    this.sessionTracker = sessionTracker;
    this.syncListener = syncListener;
    this.notifier = notifier;
    this.allowQuickUpdates = allowQuickUpdates;

    // 300 s is five minutes, and 2*60*60 is 7200 s, or two hours.
    this.minRetrySeconds = 300;
    this.maxRetrySeconds = 2 * 60 * 60;
    this.defaultDelaySeconds = 3 * 60;
    this.fractionThreshold = 0.7f;
    this.batchSize = 100;
    this.minSyncIntervalMs = 30L * SECONDS.toMillis(1);

    this.context = context;
    this.beaconParser = beaconParser;
    this.cacheUpdater = cacheUpdater;
  }

  /**
   * Tracks one sync run: the events still to send, the optional notification handle to hide, and
   * the listener to report to. Batches are removed from pendingEvents as they are taken, so the
   * set shrinks as the run proceeds.
   */
  public final class SyncSession implements EventUploader.Failure, EventUploader.Success {
    /**
     * Set only when sendEventsAndSync shows the background notification, and cleared by
     * hideNotification.
     */
    public NotificationHandle.Dismissable hideable;
    public final Set<Event> pendingEvents;

    public final ResultListener callback;

    public SyncSession(final Set<Event> pendingEvents, final ResultListener callback, final TriggerType2 triggerType) {
      this.pendingEvents = pendingEvents;
      this.callback = callback;
    }

    /**
     * Sends the next batch of up to batchSize events with the same session as the callback, so
     * each successful send comes back here through SendEventsTask. Once nothing is pending, it
     * hides the notification and reports success with the given context.
     */
    public static void sendRemainingEvents(final SyncSession session, final Option<PlotContext> context) {
      if (!session.pendingEvents.isEmpty()) {
        final Set<Event> set = session.takeEventsFrom(0);
        final Option<String> storedToken = session.syncer().settingsStore.getPublicToken();
        final Option<String> advertiserId = session.syncer().settingsStore.getAdvertiserId();
        final Option<Boolean> hasOptedOut = session.syncer().settingsStore.getAdvertiserOptOut();
        final Map<String, String> headers = session.syncer().settingsStore.getHeaders();
        session.syncer().eventSender.sendEvents(set, advertiserId, hasOptedOut, headers, session, storedToken, context);
      } else {
        session.hideNotification();
        session.callback.onResult(true, context);
      }
    }

    // Collects notification_sent events first, up to the batch size
    public Set<Event> takeEventBatch() {
      final Set<Event> events = new HashSet<>(batchSize);
      final Iterator<Event> iterator = this.pendingEvents.iterator();
      int size = 0;
      while (size < batchSize && iterator.hasNext()) {
        final Event event = iterator.next();
        // Events of other types stay in pendingEvents for the fill step below.
        if (!"notification_sent".equals(event.getType())) {
          continue;
        }
        events.add(event);
        iterator.remove();
        ++size;
      }
      // Fill the vacant spots with any events
      if (size < batchSize) {
        // takeEventsFrom(size) takes at most batchSize - size more events. Example: with 30
        // notification_sent events among 200, the batch holds those 30 plus 70 others, and 100
        // stay pending.
        events.addAll(takeEventsFrom(size));
      }
      return events;
    }

    public void onSendCompleted(final Set<Event> events, final Option<PlotContext> context) {
      // Handlers only queue work, so storing and further sending happen when the task queue runs
      // the task.
      NotificationSyncer.this.taskQueue.onExit(new SendEventsTask(this, events, context));
    }

    public void onSendFailed(final Exception error, final Option<PlotContext> context) {
      NotificationSyncer.this.taskQueue.onExit(new SendFailedTask(this, error, context));
    }

    /**
     * Dismisses at most once, because the handle is nulled after a successful dismiss and later
     * calls then do nothing. A RuntimeException from dismiss is logged and not rethrown, so
     * callers inside catch blocks still rethrow their own error.
     */
    public void hideNotification() {
      try {
        if (this.hideable != null) {
          this.hideable.dismiss();
          this.hideable = null;
        }
      } catch (RuntimeException ex) {
        PlotLogger.logError(NotificationSyncer.this.context, "BasicNotificationService", "Failed to hide notification", ex);
      }
    }

    /**
     * Counts from i up to batchSize, so it removes and returns at most batchSize - i events. An i
     * of 0 takes a full batch, and an i at or above batchSize takes none.
     */
    public Set<Event> takeEventsFrom(final int i) {
      final Set<Event> set = new HashSet<>(NotificationSyncer.this.batchSize);
      final Iterator<Event> iterator = this.pendingEvents.iterator();
      int n = i;
      while (n < NotificationSyncer.this.batchSize && iterator.hasNext()) {
        final Event event = iterator.next();
        set.add(event);
        iterator.remove();
        ++n;
      }
      return set;
    }

    public void onDataUpdate(final Set<Event> set, final GeoPoint geoPoint, final Option<GeohashResponse> responseOption, final Option<String> sentToken, final Option<PlotContext> context) {
      // Taken when the response arrives, so save_time_ms covers both the wait on the task queue
      // and the writes.
      final long startTime = System.currentTimeMillis();
      // An empty response stores nothing but still continues with the remaining events.
      if (responseOption.isEmpty()) {
        PlotLogger.logDebug(NotificationSyncer.this.context, context, "BasicNotificationService", "Received empty data update response");
        SyncSession.sendRemainingEvents(SyncSession.this, context);
      } else {
        final GeohashResponse response = responseOption.get();
        NotificationSyncer.this.taskQueue.onExit(new DatabaseTask() {
          @Override
          public void execute() {
            try {
              // A full update sets the last sync date. A quick update sets the quick sync date. A
              // not-modified response sets neither. Like every write here, this runs on the
              // database thread, not on the HTTP thread that delivers the response.
              if (response.isFullUpdate()) {
                ((NotificationStatusRecorder) NotificationSyncer.this.syncListener).notifier.setLastFullDataUpdate(NotificationSyncer.this.clock.getDate());
              } else if (!response.isNotModified()) {
                ((NotificationStatusRecorder) NotificationSyncer.this.syncListener).notifier.setLastQuickDataUpdate(NotificationSyncer.this.clock.getDate());
              }
              PlotLogger.logDebug(NotificationSyncer.this.context, context, "BasicNotificationService", "Received %d geohashes.", response.geohashesLength());
              // The sent events are stored even when the token check below fails.
              NotificationSyncer.this.store.storeEvents(set);
              final Option<String> storedToken = NotificationSyncer.this.settingsStore.getPublicToken();
              // The response is applied only if the token sent with the request still equals the
              // stored one, so a response for a changed token does not replace notifications or
              // settings.
              if (sentToken.equals(storedToken)) {
                // replaceNotifications runs for every matching response, whether full, quick or
                // not modified. Its key set is what gets logged and saved as beacon UUIDs.
                final Set<String> set = NotificationSyncer.this.beaconParser.replaceNotifications(response).keys;
                // A full update replaces the tag set. A quick update passes only a non-empty UUID
                // set to addBeaconUuids. An empty quick set changes nothing.
                if (response.isFullUpdate()) {
                  PlotLogger.logDebug(NotificationSyncer.this.context, context, "BasicNotificationService", "Received %d beacon UUIDs: %s", set.size(), set);
                  NotificationSyncer.this.settingsStore.setBeaconUuids(set);
                } else if (!set.isEmpty()) {
                  PlotLogger.logDebug(NotificationSyncer.this.context, context, "BasicNotificationService", "Received %d beacon UUIDs in quick data update. Adding them to the already existing list of beacons", set.size());
                  NotificationSyncer.this.settingsStore.addBeaconUuids(set);
                }
                // -1 means no retry count and clears the suspend interval. Any other value is
                // stored as the interval.
                if (response.retryCount() != -1) {
                  response.retryCount();
                  NotificationSyncer.this.settingsStore.setSuspendInterval(new Some<>(response.retryCount()));
                } else {
                  NotificationSyncer.this.settingsStore.setSuspendInterval(None.getInstance());
                }
                // Field 16 counts as enabled when it is absent from the buffer
                final FlatBufferReader reader = response;
                final int offset = reader.getFieldOffset(16);
                NotificationSyncer.this.settingsStore.setStoreEvents(new Some<>(offset == 0 || reader.buffer.get(offset + reader.offset) != 0));
                // A successful apply clears the interval that ErrorRetryTask raises, so the next
                // failure restarts from 0+60, which is raised to 300 s.
                NotificationSyncer.this.settingsStore.clearNotificationsMinimumUpdateInterval();
                NotificationSyncer.this.settingsStore.setNotificationsLocation(geoPoint);
              }
              final PerformanceTracker metrics = NotificationSyncer.this.metrics;
              final long saveTimeMs = System.currentTimeMillis() - startTime;
              // Failures while recording the metric are swallowed, so they cannot stop the sync.
              try {
                if (metrics.enabled) {
                  metrics.trace.putMetric("save_time_ms", saveTimeMs);
                }
              } catch (Exception ex) {
                ex.getMessage();
              }
              // Continues with the next batch, which may come back here through SendEventsTask.
              SyncSession.sendRemainingEvents(SyncSession.this, context);
              NotificationSyncer.this.metrics.debugReport();
            } catch (Throwable t) {
              SyncSession.this.hideNotification();
              throw t;
            }
          }
        });
      }
    }

    /**
     * Logs at once on the calling thread. The backoff and the failure report run later in
     * ErrorRetryTask.
     */
    public void onError(final Exception error, final Option<PlotContext> context) {
      PlotLogger.logError(NotificationSyncer.this.context, "BasicNotificationService", "Failed to send events and load notifications", error);
      NotificationSyncer.this.taskQueue.onExit(new ErrorRetryTask(this, error, context));
    }

    /**
     * Gives the static helper and the task classes access to the enclosing syncer.
     */
    NotificationSyncer syncer() {
      return NotificationSyncer.this;
    }
  }

  /**
   * Replaces the stored notifications with the response as a side effect. It then returns true as
   * soon as any geohash record has at least one entry, and false when there are zero geohashes. A
   * single GeohashRecord is reused as the read target for every index.
   */
  public boolean hasEntries(final GeohashResponse response) {
    response.isNotModified();
    this.beaconParser.replaceNotifications(response);
    final int count = response.geohashesLength();
    final GeohashRecord record = new GeohashRecord();
    boolean found = false;
    for (int i = 0; i < count; i++) {
      if (response.geohashes(record, i).entriesLength() > 0) {
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * Starts one sync run. A null geoPoint sends only events. Otherwise the events go with a
   * notification-data request built from the location, the stored geohashes and the device state.
   * In both cases the session is the callback.
   */
  public static void sendEventsAndSync(final NotificationSyncer notificationSyncer, final Set set, final GeoPoint geoPoint, final Float accuracy, final Option lastLocation, final TriggerType2 triggerType, final ResultListener resultListener, final Option plotContext) {
    final SyncSession callback = notificationSyncer.new SyncSession(set, resultListener, triggerType);
    final Option<String> storedToken = notificationSyncer.settingsStore.getPublicToken();

    final Option<String> advertiserId = notificationSyncer.settingsStore.getAdvertiserId();
    final Option<Boolean> hasOptedOut = notificationSyncer.settingsStore.getAdvertiserOptOut();
    final Map<String, String> headers = notificationSyncer.settingsStore.getHeaders();
    final Option<String> showStickyNotification = notificationSyncer.settingsStore.getShowStickyNotification();
    final Option<String> stickyNotificationText = notificationSyncer.settingsStore.getStickyNotificationText();
    // The background process notification is shown only while the show-sticky-notification value
    // is unknown or still waiting for network. Its handle is kept for hideNotification.
    if (showStickyNotification.isEmpty() || showStickyNotification.get().equalsIgnoreCase(StickyNotificationValue.WAITING_FOR_NETWORK.getValue())) {
      callback.hideable = ((BackgroundProcessingManager) notificationSyncer.notifier).startBackgroundProcess(stickyNotificationText.getOrElse(""));
    }
    try {
      // Takes the first batch before any request is made. The rest stay in the session for
      // sendRemainingEvents.
      final Set<Event> takeEvents = callback.takeEventBatch();
      if (geoPoint == null) {
        PlotLogger.logDebug(notificationSyncer.context, plotContext, "BasicNotificationService", "Sending events. Triggered by %s", triggerType.key);
        notificationSyncer.eventSender.sendEvents(takeEvents, advertiserId, hasOptedOut, headers, callback, storedToken, plotContext);
      } else {
        final Collection<Token> geohashes = ((GeohashStore) notificationSyncer.cacheUpdater).getGeohashes();
        PlotLogger.logDebug(notificationSyncer.context, plotContext, "BasicNotificationService", "Syncing cache. Triggered by %s", triggerType.key);

        final EventUploader outcome = notificationSyncer.eventSender;
        // accuracy is unboxed here, so this path needs a non-null value.
        final float accuracyNullable = accuracy;
        final boolean allowQuickUpdates = notificationSyncer.allowQuickUpdates;
        final DeviceStateProvider batteryInfo = notificationSyncer.batteryInfo;
        final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery intent returns the last battery
        // broadcast without listening for more, and the result can be null.
        final Intent batteryStatus = batteryInfo.context.registerReceiver(null, ifilter);
        final int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        final int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
        // Example: a level of 45 and a scale of 100 give 45.
        final int batteryPercent = (int) (level / (float) scale * 100);

        final boolean isBatteryOptimizationIgnore = notificationSyncer.batteryInfo.isIgnoringBatteryOptimizations();
        // A true wifi flag maps to WIFI and false maps to NONE.
        final String backgroundNetworkRestrictionType = ((ConnectivityRegistrar) notificationSyncer.settings).networkCallback.wifi.booleanValue() ? "WIFI" : "NONE";
        final boolean quickUpdatesOnWifi = ((ConnectivityRegistrar) notificationSyncer.settings).networkCallback.metered;
        final boolean quickUpdatesOnWifiAsline = ((ConnectivityRegistrar) notificationSyncer.settings).networkCallback.roaming;
        outcome.storeEventsAndLoadNotifications(takeEvents, geoPoint, accuracyNullable, lastLocation, advertiserId, hasOptedOut, headers,
          callback, storedToken, allowQuickUpdates, triggerType, batteryPercent, isBatteryOptimizationIgnore,
          backgroundNetworkRestrictionType, quickUpdatesOnWifi, quickUpdatesOnWifiAsline, geohashes, plotContext);
      }
    } catch (Throwable t) {
      callback.hideNotification();
      throw t;
    }
    // Without a stored token the notification is hidden right away
    if (storedToken.isEmpty()) {
      callback.hideNotification();
    }
  }

  /**
   * Allows a sync only when none has started yet or the last one began more than minSyncIntervalMs
   * ago. The check and the timestamp update share the lock, so two callers in the same window
   * cannot both pass. Example: last at 1000 ms and now at 31000 gives 31000 < 31000, which is
   * false, so the sync is skipped; at 31001 it runs.
   */
  public void requestSync(final ResultListener resultListener, final Syncer syncer, Option plotContext) {
    long now = this.clock.getTimeMillis();
    boolean shouldSync;
    synchronized (lock) {
      if (lastSyncTime == -1 || lastSyncTime + minSyncIntervalMs < now) {
        shouldSync = true;
      } else {
        shouldSync = false;
      }
      if (shouldSync) {
        lastSyncTime = now;
      }
    }
    if (shouldSync) {
      syncer.sync(new ResetTimestampCallback(this, resultListener));
    } else {
      // A skipped request reports false at once with the given context and leaves lastSyncTime
      // unchanged.
      resultListener.onResult(false, plotContext);
    }
  }
}
