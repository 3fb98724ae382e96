/*
 * Bound service that hands every client the single BackgroundProcessingManager.ServiceBinder it
 * creates around itself at construction. Returning START_STICKY asks the system to recreate the
 * service after its process is killed.
 */
package com.calravik.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calravik.retail.android.internal.broadcast.BackgroundProcessingManager;

public final class BackgroundProcessingService extends Service {
  public BackgroundProcessingManager.ServiceBinder binder;

  public BackgroundProcessingService() {
    binder = new BackgroundProcessingManager.ServiceBinder(this);
  }

  @Override public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    return android.app.Service.START_STICKY;
  }
}
