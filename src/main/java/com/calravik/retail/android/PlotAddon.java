package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.calravik.retail.android.internal.helpers.PackageIntents;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.util.None;

import java.util.HashSet;
import java.util.Set;

/**
 * Abstract base class for Plot addons.
 */
public abstract class PlotAddon extends BroadcastReceiver {

  /**
   * Called when the addon enable broadcast is received.
   *
   * @param context valid application context
   */
  public void onEnabled(Context context) {
    // Empty impl, override when needed
  }

  /**
   * Called when the addon disable broadcast is received.
   *
   * @param context valid application context
   */
  public void onDisabled(Context context) {
    // Empty impl, override when needed
  }

  /**
   * Called with the Plot configuration when the addon init broadcast is received.
   *
   * @param context valid application context
   */
  public void onInit(Context context, PlotConfiguration configuration) {
    // Empty impl, override when needed
  }

  /**
   * Dispatches the addon broadcasts to the matching callback.
   */
  @Override
  public final void onReceive(Context context, Intent intent) {
    // Configuration
    if (PackageIntents.qualifiedName(context, "plot.addon.init").equals(intent.getAction())) {
      // An init broadcast without the "plot_addon_init" extra is ignored, so onInit is never
      // called without a configuration.
      if (intent.hasExtra("plot_addon_init")) {
        // The extra must be a PlotConfiguration; any other serialized type throws
        // ClassCastException here.
        PlotConfiguration configuration = (PlotConfiguration) intent.getSerializableExtra("plot_addon_init");
        onInit(context, configuration);
      }
    } else if (PackageIntents.qualifiedName(context, "plot.addon.enable").equals(intent.getAction())) {
      onEnabled(context);
    } else if (PackageIntents.qualifiedName(context, "plot.addon.disable").equals(intent.getAction())) {
      onDisabled(context);
    }
  }

  /**
   * Registers a broadcast receiver for the package-qualified addon action.
   */
  public static final void registerActionReceiver(BroadcastReceiver receiver, String action,
                                                  Context context) {
    // Receivers are registered under the package-qualified action, the same form onReceive
    // compares against. A receiver registered with the bare action name would never be dispatched.
    context.registerReceiver(receiver, new IntentFilter(PackageIntents.qualifiedName(context, action)));
  }

  /**
   * Registers every stored addon for its init, enable and disable actions.
   */
  public static final void initAddons(Context context) {
    // With no stored registry this is an empty set and no addon is registered.
    Set<String> addons = context.getSharedPreferences("plot.addon.preferences",
        Context.MODE_PRIVATE).getStringSet("plot.addon.registry", new HashSet<>());

    for (String addon : addons) {
      PlotLogger.logDebug(context, None.getInstance(), "PlotAddon", "Registering addon: %s", addon);
      try {
        // Each stored name must be a BroadcastReceiver class with an accessible no-argument
        // constructor. The caught failures are logged and the loop moves on to the next addon.
        BroadcastReceiver addonReceiver = (BroadcastReceiver) Class.forName(addon).newInstance();
        // One instance receives all three actions, so onReceive on that object handles init,
        // enable and disable.
        registerActionReceiver(addonReceiver, "plot.addon.init", context);
        registerActionReceiver(addonReceiver, "plot.addon.enable", context);
        registerActionReceiver(addonReceiver, "plot.addon.disable", context);
      } catch (ClassNotFoundException e) {
        PlotLogger.logDebug(context, None.getInstance(), "PlotAddon", "Error registering broadcast receiver",
            e.getLocalizedMessage());
      } catch (IllegalAccessException e) {
        PlotLogger.logDebug(context, None.getInstance(), "PlotAddon", "Error registering broadcast receiver",
            e.getLocalizedMessage());
      } catch (InstantiationException e) {
        PlotLogger.logDebug(context, None.getInstance(), "PlotAddon", "Error registering broadcast receiver",
            e.getLocalizedMessage());
      } catch (ClassCastException e) {
        PlotLogger.logDebug(context, None.getInstance(), "PlotAddon", "Error registering broadcast receiver",
            e.getLocalizedMessage());
      }
    }
  }

  /**
   * Adds the addon class to the stored addon registry.
   */
  public static final void register(Class<? extends PlotAddon> addonClass, Context context) {
    SharedPreferences sharedPrefs = context.getSharedPreferences("plot.addon.preferences",
        Context.MODE_PRIVATE);
    // Copied because the set returned by getStringSet must not be modified in place.
    Set<String> addonRegistry = new HashSet<>(sharedPrefs.getStringSet("plot.addon.registry",
        new HashSet<>()));
    // Binary name, as expected by Class.forName and used by unregister
    addonRegistry.add(addonClass.getName());

    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putStringSet("plot.addon.registry", addonRegistry);
    // commit writes synchronously, so a later initAddons sees the entry. Registering the same
    // class twice stores it once.
    editor.commit();
  }

  /**
   * Removes the addon class from the stored addon registry.
   */
  public static final void unregister(Class<? extends PlotAddon> addonClass, Context context) {
    PlotLogger.logDebug(context, None.getInstance(), "PlotAddon", "Unregistering addon: ",
        addonClass.getCanonicalName());

    SharedPreferences sharedPrefs = context.getSharedPreferences("plot.addon.preferences",
        Context.MODE_PRIVATE);
    Set<String> addonRegistry = new HashSet<>(sharedPrefs.getStringSet("plot.addon.registry",
        new HashSet<>()));
    // Removing a name that is not stored does nothing. Only the stored registry changes; receivers
    // already registered by initAddons stay registered.
    addonRegistry.remove(addonClass.getName());

    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putStringSet("plot.addon.registry", addonRegistry);
    editor.commit();
  }
}
