package com.calravik.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calravik.retail.android.internal.broadcast.BackgroundProcessingManager;

/**
 * Foreground service bound by SettingsService while emulator testing is on; the connection posts
 * its notification through the binder.
 */
public final class EmulatorTestingService extends Service {
  public final BackgroundProcessingManager.ServiceBinder binder = new BackgroundProcessingManager.ServiceBinder(this);

  @Override public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    return START_STICKY;
  }
}
