/*
 * Activity that handles a notification click: it reads the click details from its launching
 * intent, passes them to a shared notification-clicked service and closes at once. The service is
 * kept in a static field and fetched lazily from the service container, so the static registration
 * method and the activity reuse one instance.
 */
package com.calravik.retail.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.calravik.retail.android.internal.di.ServiceContainer;

public class PlotNotificationClickedHandler extends Activity {

  public static NotificationOpenReceiver notificationOpenReceiver;
  public static BasicNotificationClickedService basicNotificationClickedService;

  public static void addNotificationOpenReceiver(NotificationOpenReceiver receiver) {
    notificationOpenReceiver = receiver;
  }

  /**
   * Fetches the service if no click has been handled yet, so a default activity can be registered
   * before any notification is opened.
   */
  public static void registerDefaultNotificationActivity(Context context, Class activity){
    if (basicNotificationClickedService == null) {
      basicNotificationClickedService = ServiceContainer.getInstance(context).getNotificationClickedService();
    }
    basicNotificationClickedService.registerDefaultActivity(activity);
  }

  public void handleNotificationClicked(FilterableNotification notification, PendingIntent pendingIntent, boolean isLandingPage, boolean isAppLink) {
    Context applicationContext = this.getApplicationContext();
    if (basicNotificationClickedService == null) {
      basicNotificationClickedService = ServiceContainer.getInstance(applicationContext).getNotificationClickedService();
    }

    basicNotificationClickedService.handleNotification(notification, pendingIntent, isLandingPage, isAppLink);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Both flags default to false when their extras are absent.
    handleNotificationClicked(
        getIntent().getParcelableExtra("notification"),
        getIntent().getParcelableExtra("pendingIntent"),
        getIntent().getBooleanExtra("isLandingPage", false),
        getIntent().getBooleanExtra("isAppLink", false)
    );
    // Finishing right after the hand-off means this activity never stays on screen.
    finish();
  }
}
