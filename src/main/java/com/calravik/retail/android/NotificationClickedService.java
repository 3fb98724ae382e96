/*
 * Contract for handling a clicked notification with its pending intent and flags, and for
 * registering and reading a default activity class.
 */
package com.calravik.retail.android;

import android.app.PendingIntent;

import com.calravik.retail.android.internal.util.Option;

public interface NotificationClickedService {
  void handleNotification(
          FilterableNotification notification,
          PendingIntent pendingIntent,
          boolean autoCancel,
          boolean allowed);

  void registerDefaultActivity(Class<?> activity);
  Option<String> defaultActivityClass();
}
