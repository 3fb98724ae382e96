/*
 * Serves internal list and clear requests by action name. handle dispatches each supported action.
 * List requests are answered with a broadcast restricted to this app's package that carries
 * Parcelable results, and clear requests delete a sent table without replying.
 * Nearest-notification listing is asynchronous: a location is requested from the
 * LocationRequester, then geofence, beacon and external notifications are loaded around it,
 * converted to Parcelables and broadcast together. The callback gets matching onError and
 * onComplete labels around that work.
 */
package com.calravik.retail.android.internal.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.api.Listener;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.api.Source;
import com.calravik.retail.android.internal.database.NotificationStateDao;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.database.SentNotificationStore;
import com.calravik.retail.android.internal.helpers.Tagged;
import com.calravik.retail.android.internal.monitor.LocationRequester;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * Answers the internal broadcasts that list the nearest or sent notifications and geotriggers,
 * or clear the sent ones.
 */
@SuppressWarnings("unchecked")
public final class NotificationListHandler implements ReceiverRegistry {
  public final NotificationStore notificationLoader;
  /**
   * Must be a NotificationStateDao at runtime, because the nearest lookup casts it to read the
   * entered region IDs.
   */
  public final Source typeFilters;
  public final Context context;
  /**
   * Must be a SentNotificationStore at runtime, because handle casts it for every sent-list and
   * clear action.
   */
  public final Listener sentStore;
  public final Settings settings;
  /**
   * Cast to FilterableNotification.Factory for each non-geotrigger entry, so any other
   * implementation throws ClassCastException there.
   */
  public final Tagged notificationFactory;
  public final LocationRequester dispatcher;

  public NotificationListHandler(
      Context context,
      NotificationStore notificationLoader,
      Settings settings,
      Tagged notificationFactory,
      Listener sentStore,
      LocationRequester dispatcher,
      Source typeFilters
  ) {
    this.context = context;
    this.notificationLoader = notificationLoader;
    this.settings = settings;
    this.notificationFactory = notificationFactory;
    this.sentStore = sentStore;
    this.dispatcher = dispatcher;
    this.typeFilters = typeFilters;
  }

  public final void loadNearestNotifications(final EntryCallback callback) {
    // Paired with the onComplete in the finally block of loadNearestNotificationsFor, which only
    // runs if the location request invokes the lambda.
    callback.onError("BasicTriggerInformation");

    // The location arrives as an Option. None is passed as the second argument, the trigger
    // context.
    dispatcher.onLocationResult2(
        currentLocationOption -> loadNearestNotificationsFor(callback, currentLocationOption),
        None.getInstance());
  }

  private void loadNearestNotificationsFor(
      EntryCallback callback, Option currentLocationOption
  ) {

    // The finally block makes the closing onComplete run even when a load or cast throws, though
    // the exception still propagates.
    try {
      // With no location, an empty list is still broadcast, so the response action is sent in
      // either case.
      if (currentLocationOption.isEmpty()) {
        broadcastList(
            new ArrayList<>(), "com.calravik.internal.list_nearest_notifications_response"
        );
      } else {
        // A missing small icon or accent color becomes 0. Both values go to the
        // FilterableNotification factory for every non-geotrigger entry, whatever its region type.
        final int smallIcon = (int) settings.getSmallIcon().getOrElse(0);
        final int accentColor = (int) settings.getAccentColor().getOrElse(0);

        // IDs already entered for this region type go to the loader along with the location. Each
        // of the three region types repeats this same sequence of state read, label and load, with
        // a fresh NotificationsLoadedHandler for each load.
        final Set<String> geofenceStates =
            ((NotificationStateDao) typeFilters).getEnteredIds(RegionType.GEOFENCE);
        callback.onError("NotificationsLoaded");
        // Only the primary collection of the load result is used.
        final Collection<Notification2> geofenceNotifications = notificationLoader.loadRegionNotifications(
            (GeoPointWithAccuracy) currentLocationOption.get(),
            100,
            true,
            RegionType.GEOFENCE,
            geofenceStates,
            new NotificationsLoadedHandler(context, callback)
        ).primary;

        final Set<String> beaconStates =
            ((NotificationStateDao) typeFilters).getEnteredIds(RegionType.BEACON);
        callback.onError("NotificationsLoaded");
        final Collection<Notification2> beaconNotifications = notificationLoader.loadRegionNotifications(
            (GeoPointWithAccuracy) currentLocationOption.get(),
            100,
            true,
            RegionType.BEACON,
            beaconStates,
            new NotificationsLoadedHandler(context, callback)
        ).primary;

        final Set<String> externalStates =
            ((NotificationStateDao) typeFilters).getEnteredIds(RegionType.EXTERNAL);
        callback.onError("NotificationsLoaded");
        final Collection<Notification2> externalNotifications = notificationLoader.loadRegionNotifications(
            (GeoPointWithAccuracy) currentLocationOption.get(),
            100,
            true,
            RegionType.EXTERNAL,
            externalStates,
            new NotificationsLoadedHandler(context, callback)
        ).primary;

        // Sized to the exact total: 3 geofence, 2 beacon and 0 external entries give a capacity of
        // 5. Entries keep that geofence, beacon, external order.
        ArrayList<Parcelable> nearestNotifications =
            new ArrayList<>(
                geofenceNotifications.size()
                    + beaconNotifications.size()
                    + externalNotifications.size());

        addNotifications(
            geofenceNotifications, nearestNotifications, smallIcon, accentColor);

        addNotifications(
            beaconNotifications, nearestNotifications, smallIcon, accentColor);

        addNotifications(
            externalNotifications, nearestNotifications, smallIcon, accentColor);

        broadcastList(
            nearestNotifications, "com.calravik.internal.list_nearest_notifications_response");
      }
    } finally {
      callback.onComplete("BasicTriggerInformation");
    }
  }

  /**
   * Appends one Parcelable per notification to the target collection in iteration order. An empty
   * input adds nothing.
   */
  public final void addNotifications(
      final Collection<? extends Notification2> notificationCollection,
      final Collection<Parcelable> nearestNotifications,
      final int smallIcon,
      final int accentColor
  ) {
    for (Notification2 notification : notificationCollection) {
      Parcelable parcelable;
      // Geotriggers skip these values. Only other notifications receive smallIcon and
      // accentColor.
      if (notification.geotrigger) {
        parcelable = Geotrigger.FACTORY.create(notification, null);
      } else {
        parcelable = ((FilterableNotification.Factory) notificationFactory)
            .create(notification, null, smallIcon, accentColor, null);
      }
      nearestNotifications.add(parcelable);
    }
  }

  /** Sends the list as the "value" extra of a broadcast restricted to this app's package. */
  public final void broadcastList(ArrayList<? extends Parcelable> list, String action) {
    final Intent intent = new Intent(action);
    // setPackage limits delivery to receivers inside this app, so other apps do not get the list.
    intent.setPackage(context.getPackageName());
    intent.putParcelableArrayListExtra("value", list);
    context.sendBroadcast(intent);
  }

  @Override
  public final Collection<String> getActions() {
    // These five action strings must match the branches in handle. An action listed here without a
    // branch would be received but ignored.
    return Arrays.asList(
        "com.calravik.internal.list_nearest_notifications",
        "com.calravik.internal.list_sent_notifications",
        "com.calravik.internal.list_sent_geotriggers",
        "com.calravik.internal.clear_sent_notifications",
        "com.calravik.internal.clear_sent_geotriggers"
    );
  }

  @Override
  public final void handle(Intent intent, EntryCallback token) {
    // Actions other than these five names fall through every branch and do nothing. Only the
    // nearest-notifications action uses the token. The sent lists are read and broadcast
    // synchronously, and the clear actions delete a table without sending any response.
    String action = intent.getAction();

    if ("com.calravik.internal.list_nearest_notifications".equals(action)) {
      loadNearestNotifications(token);
    } else if ("com.calravik.internal.list_sent_notifications".equals(action)) {
      broadcastList(
          ((SentNotificationStore) sentStore).getAllSentNotifications(),
          "com.calravik.internal.list_sent_notifications_response"
      );
    } else if ("com.calravik.internal.list_sent_geotriggers".equals(action)) {
      broadcastList(
          ((SentNotificationStore) sentStore).getAllSentGeotriggers(),
          "com.calravik.internal.list_sent_geotriggers_response"
      );
    } else if ("com.calravik.internal.clear_sent_notifications".equals(action)) {
      ((SentNotificationStore) sentStore).deleteFromTable("notification_sent");
    } else if ("com.calravik.internal.clear_sent_geotriggers".equals(action)) {
      ((SentNotificationStore) sentStore).deleteFromTable("geotrigger_sent");
    }
  }
}
