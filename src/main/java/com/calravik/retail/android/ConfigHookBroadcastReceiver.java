/*
 * Base receiver for a config-hook broadcast. onReceive reads forceUpdateLocation, startPlot,
 * isTest and a serialized PlotConfiguration from the extras, takes a BroadcastLock, and calls the
 * subclass's loadConfig with a ConfigLoadCallbackImpl. The callback either applies the
 * configuration through Plot or, in test mode, stores it in the static testConfiguration under
 * testConfigLock and wakes waiters. createTestConfigHookIntent builds such a test broadcast for
 * this package, and getTestConfiguration blocks for up to about three seconds waiting for the
 * result.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calravik.retail.android.internal.helpers.BroadcastLockFactory.BroadcastLock;
import com.calravik.retail.android.internal.di.PlotServices;
import com.calravik.retail.android.internal.helpers.BroadcastLockFactory;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.PackageIntents;

public abstract class ConfigHookBroadcastReceiver extends BroadcastReceiver {
  /**
   * Guards testConfiguration. The writer in loadWithConfig and the reader in getTestConfiguration
   * both synchronize on it and use notifyAll and wait.
   */
  public static final Object testConfigLock = new Object();
  public static PlotConfiguration testConfiguration;

  @SuppressWarnings("WeakerAccess") public Context context = null;

  public static final class ConfigLoadCallbackImpl implements LoadConfigCallback {
    public final boolean isTest;
    public final boolean forceUpdateLocation;
    public boolean loadCalled = false;
    public final boolean startPlot;
    public Context context;
    public final BroadcastLock tracer;

    public ConfigLoadCallbackImpl(boolean isTest,
                                   boolean forceUpdateLocation,
                                   boolean startPlot,
                                   Context context, BroadcastLock tracer) {
      this.isTest = isTest;
      this.forceUpdateLocation = forceUpdateLocation;
      this.startPlot = startPlot;
      this.context = context;
      this.tracer = tracer;
    }

    @Override
    public final void loadWithConfig(PlotConfiguration config) {
      // Each callback instance accepts one call. A second call throws before it touches the
      // configuration or the lock.
      if (loadCalled) {
        throw new IllegalStateException("The callback is called more than once.");
      }
      loadCalled = true;
      try {
        if (isTest) {
          synchronized (testConfigLock) {
            ConfigHookBroadcastReceiver.testConfiguration = config;
            testConfigLock.notifyAll();
          }
        } else {
          Plot.applyConfiguration(context, config, forceUpdateLocation, startPlot);
        }
      } finally {
        // The lock is completed even when applying the configuration throws.
        tracer.onComplete(TAG);
      }

      // Stop retaining reference to receiver context
      context = null;
    }
  }

  public interface LoadConfigCallback {
    void loadWithConfig(PlotConfiguration config);
  }

  public static Intent createTestConfigHookIntent(Context context, PlotConfiguration config) {
    // The action is qualified through PackageIntents, and setPackage limits delivery to this app.
    final String action = PackageIntents.qualifiedName(context, "plot.ConfigHook");
    Intent intent = new Intent(action);
    intent.setPackage(context.getPackageName());
    intent.putExtra("forceUpdateLocation", false);
    intent.putExtra("startPlot", false);
    intent.putExtra("plotConfiguration", config);
    intent.putExtra("isTest", true);
    return intent;
  }

  public static PlotConfiguration getTestConfiguration() {
    synchronized (testConfigLock) {
      // Give up if no configuration arrived within 3 seconds.

      PlotConfiguration config = ConfigHookBroadcastReceiver.testConfiguration;

      // Up to three one-second waits. A value already present returns at once, and a notifyAll
      // ends the wait early so the next pass returns the value. An interrupt returns null. After
      // the third wait, the current value is returned, which may still be null.
      for (int i = 0; i < 3; i++) {
        if (config != null) {
          return config;
        }

        try {
          testConfigLock.wait(1000);
        } catch (InterruptedException e) {
          return null;
        }
        config = ConfigHookBroadcastReceiver.testConfiguration;
      }

      return ConfigHookBroadcastReceiver.testConfiguration;
    }
  }

  public Context getContext() {
    return context;
  }

  private static final String TAG = "ConfigHookBroadcastReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      this.context = context.getApplicationContext();
      Bundle extras = intent.getExtras();
      // A broadcast without extras is dropped without taking a lock or calling loadConfig.
      if (extras == null)
        return;
      boolean forceUpdateLocation = extras.getBoolean("forceUpdateLocation");
      boolean startPlot = extras.getBoolean("startPlot");
      PlotConfiguration config = (PlotConfiguration)extras.getSerializable("plotConfiguration");
      // Missing booleans default to false, and a missing configuration reaches loadConfig as null.
      boolean isTest = extras.getBoolean("isTest", false);

      BroadcastLock currentLock = (BroadcastLock) ((BroadcastLockFactory) PlotServices.getServices(this.context)).newLock("ConfigHook");

      loadConfig(config, new ConfigLoadCallbackImpl(isTest, forceUpdateLocation, startPlot, this.context, currentLock));
    } catch (Exception e) {
      PlotLogger.logError(context, TAG, "Unhandled exception in Config Hook", e);
    }
  }

  public abstract void loadConfig(PlotConfiguration config, LoadConfigCallback callback);

  public void setContext(Context context) {
    this.context = context;
  }
}
