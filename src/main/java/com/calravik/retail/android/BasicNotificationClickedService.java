/*
 * Handles a user opening a notification. The work is queued on the EntryListener, checked against
 * recently opened ids, routed to one of four destinations, and then recorded as a
 * notification_viewed event. handleNotification takes a BroadcastLock before queuing and passes it
 * through openNotification and trackNotificationViewed into the location callback
 * completeTracking. Several collaborators are cast to concrete classes (BroadcastLockFactory,
 * LauncherContext, SystemApplinkDao, SentNotificationStore, CommonMatchingService2), so the
 * constructor must receive those types or a ClassCastException follows. Default-activity
 * registration goes through the same task runner and is stored in Settings.
 */
package com.calravik.retail.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.internal.broadcast.EventStore;
import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.broadcast.ServiceMarker;
import com.calravik.retail.android.internal.dispatch.EntryListener;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Listener;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.database.NotificationOpenedStore;
import com.calravik.retail.android.internal.database.SentNotificationStore;
import com.calravik.retail.android.internal.geofence.CommonMatchingService2;
import com.calravik.retail.android.internal.helpers.BroadcastLockFactory;
import com.calravik.retail.android.internal.helpers.BroadcastLockFactory.BroadcastLock;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.Sink;
import com.calravik.retail.android.internal.launcher.LauncherContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.monitor.LocationRequester;
import com.calravik.retail.android.internal.platform.LaunchTarget;
import com.calravik.retail.android.internal.platform.ApplinkDao;
import com.calravik.retail.android.internal.platform.SystemApplinkDao;
import com.calravik.retail.android.internal.util.Option;

import java.util.Date;
import java.util.HashMap;

public class BasicNotificationClickedService implements NotificationClickedService {
  public final Clock clock;
  public final NotificationOpenedStore notificationStore;
  public final EventStore analytics;
  public final NotificationLookup tracker;
  public final LocationRequester executor;
  public final Listener sentNotificationStore;
  public final ServiceMarker notificationSender;
  public final LaunchTarget landingPageLauncher;
  public final ApplinkDao  uriHandler;
  public final Context context;
  public final Settings config;
  public final EntryListener taskRunner;
  public final Sink tracer;

  public BasicNotificationClickedService(Clock clock, NotificationOpenedStore notificationStore,
                                         EventStore analytics, NotificationLookup tracker,
                                         LocationRequester executor,
                                         Listener sentNotificationStore,
                                         ServiceMarker notificationSender,
                                         LaunchTarget landingPageLauncher,
                                         ApplinkDao uriHandler, Context context,
                                         Settings config, EntryListener taskRunner, Sink tracer) {
    this.clock = clock;
    this.notificationStore = notificationStore;
    this.analytics = analytics;
    this.tracker = tracker;
    this.executor = executor;
    this.sentNotificationStore = sentNotificationStore;
    this.notificationSender = notificationSender;
    this.landingPageLauncher = landingPageLauncher;
    this.uriHandler = uriHandler;
    this.context = context;
    this.config = config;
    this.taskRunner = taskRunner;
    this.tracer = tracer;
  }

  @Override
  public void registerDefaultActivity(final Class<?> activity) {
    // Only the class name is kept, and it is written later on the task runner rather than
    // immediately.
    taskRunner.onExit(() -> setDefaultActivityClass(activity));
  }

  private void setDefaultActivityClass(final Class<?> activity) {
    config.setDefaultActivity(activity.getName());
  }

  @Override
  public Option<String> defaultActivityClass() {
    return config.getDefaultActivity();
  }

  @Override
  public void handleNotification(final FilterableNotification filterableNotification, final PendingIntent pendingIntent, final boolean openApplicationAfterNotificationOpened, boolean openedThroughExternalLink) {
    // The lock is taken on the calling thread, before the work is queued. openNotification
    // completes it on every path, including when nothing is opened.
    BroadcastLock currentLock = (BroadcastLock) ((BroadcastLockFactory) tracer).newLock(TAG);
    taskRunner.onExit(() -> {
      openNotification(filterableNotification, pendingIntent, openApplicationAfterNotificationOpened, openedThroughExternalLink, currentLock);
    });
  }

  private static final String TAG = "NotificationOpenedService";

  private void openNotification(FilterableNotification filterableNotification, PendingIntent pendingIntent, boolean openApplicationAfterNotificationOpened, boolean openedThroughExternalLink, BroadcastLock currentLock) {
    // Stays false for a null notification or one opened recently. In that case nothing is launched
    // and no tracking runs.
    boolean openNotification = false;
    if (filterableNotification != null) {
      Date now = clock.getDate();
      // The same timestamp is used for the check and for markOpened, so the next open is compared
      // against this one.
      if (!((NotificationOpenedStore) notificationStore).isOpenedRecently(filterableNotification.getId(), now)) {
        // Remember the opening so the same notification is not handled twice.
        ((NotificationOpenedStore) notificationStore).markOpened(filterableNotification.getId(), now);
        openNotification = true;
      }
    }

    if (openNotification) {
      // Destinations are tried in a fixed order: the landing page when the app should open,
      // otherwise the external applink, otherwise the PendingIntent, otherwise the activity named
      // by the notification. Only the first one that applies runs.
      if (openApplicationAfterNotificationOpened) {
        // The notification's data string becomes the data URI of an explicit LandingPageActivity
        // intent, built with the launcher's own context and started through its launcher.
        Uri data = Uri.parse(filterableNotification.getData());
        LauncherContext launcher = (LauncherContext) landingPageLauncher;
        Intent landingPageIntent = new Intent(null, data, launcher.context, LandingPageActivity.class);
        launcher.launcher.launchActivity(landingPageIntent);
      }
      else if (openedThroughExternalLink) {
        ((SystemApplinkDao) uriHandler).openApplink(filterableNotification.getData());
      } else {
        if (pendingIntent != null) {
          try {
            pendingIntent.send();
          } catch (Exception e) {
            PlotLogger.logError(context, TAG, "Failed to send PendingIntent.", e);
          }
        } else if (filterableNotification.getActivity() != null) {
          try {
            // The class is resolved by name with this class's loader. ClassNotFoundException and
            // NullPointerException are printed and swallowed, so execution still reaches tracking.
            Class activity = getClass().getClassLoader().loadClass(filterableNotification.getActivity());
            Intent intent = new Intent(context, activity);

            // Required to start an activity from outside an activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
          } catch (NullPointerException e) {
            e.printStackTrace();
          } catch (ClassNotFoundException e) {
            e.printStackTrace();
          }
        }
      }

      trackNotificationViewed(filterableNotification, currentLock);
    }

    currentLock.onComplete(TAG);
  }

  /**
   * Records the view. The tags hold the notification and match ids and are merged with the match
   * payload. The foreground trigger found by the tracker is set as current while the event is
   * logged. The sent record gets its opened date and, if it exists, is opened through
   * CommonMatchingService2. The trigger is then cleared.
   */
  public final void trackNotificationViewed(FilterableNotification filterableNotification,
                                            BroadcastLock currentLock) {
    Date now = clock.getDate();

    HashMap<String, String> tags = new HashMap<>(2);
    tags.put("notification_id", filterableNotification.getId());
    tags.put("match_id", filterableNotification.getMatchId());

    analytics.mergeProperties(tags, filterableNotification.getMatchPayload());

    Option onForeground = tracker.findByTrigger(TriggerType2.TRIGGER_FOREGROUND, getClass());

    tracker.setCurrent(onForeground);

    // Complete lock after use of the location
    currentLock.onError(TAG);
    // The location request is given the foreground trigger. When the result arrives,
    // completeTracking records a visit, clears the trigger and completes the lock again.
    executor.onLocationResult2(location -> completeTracking(onForeground, currentLock, location), onForeground);

    analytics.logEventWithTrigger("notification_viewed", now, tags, onForeground);

    ((SentNotificationStore) sentNotificationStore).updateDateOpened("notification_sent", filterableNotification.getMatchId(), now.getTime());

    Option<SentNotification> sentNotification = ((SentNotificationStore) sentNotificationStore).getSentNotification(filterableNotification.getMatchId());
    if (!sentNotification.isEmpty()) {
      ((CommonMatchingService2) notificationSender).openSentNotification(sentNotification.get(), true, onForeground, null);
    }

    tracker.clearCurrent(onForeground);
    filterableNotification.getId();
  }

  /**
   * The parameter named location holds the foreground trigger option, and oLocationResult holds
   * the location result. recordVisit takes them in the order date, result, trigger.
   */
  private void completeTracking(Option location, BroadcastLock currentLock,
                                Option oLocationResult) {

    analytics.recordVisit(clock.getDate(), oLocationResult, location);

    tracker.clearCurrent(location);

    currentLock.onComplete(TAG);
  }
}
