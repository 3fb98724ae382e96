/*
 * Implements ComponentProvider by creating each component lazily and caching it in a field. One
 * FallbackLocationDao serves as the permission provider and the location source, and is also
 * passed to FallbackTrigger, so all three share its LocationManager, filter and settings.
 * getRegions returns the scanner, the ranger and passiveSource, creating any that are missing. The
 * beacon handler, accuracy override and settings listener are None, and createMonitor returns a
 * NullListener.
 */
package com.calravik.retail.android.internal.scheduler;

import android.content.Context;
import android.location.LocationManager;

import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.broadcast.NotificationObserver;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Receiver;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.dispatch.EntryListener;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.helpers.PermissionChecker;
import com.calravik.retail.android.internal.monitor.BaseScanner;
import com.calravik.retail.android.internal.monitor.BeaconMonitorCallback;
import com.calravik.retail.android.internal.monitor.ComponentProvider;
import com.calravik.retail.android.internal.monitor.LocationFilter;
import com.calravik.retail.android.internal.monitor.LocationReceiver;
import com.calravik.retail.android.internal.monitor.LocationRequester;
import com.calravik.retail.android.internal.monitor.Monitor;
import com.calravik.retail.android.internal.monitor.MonitorState;
import com.calravik.retail.android.internal.monitor.PermissionStateProvider;
import com.calravik.retail.android.internal.monitor.ResultListener;
import com.calravik.retail.android.internal.platform.ContextProvider;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Arrays;
import java.util.Collection;

public final class LocationProviders implements ComponentProvider {
    public final Context context;
    public final Clock clock;
    public final Receiver mode;
    public final ContextProvider settings;
    public final Settings store;
    public final LocationFilter timeFilter;
    public final NotificationObserver scheduler;
    public final PermissionChecker permissions;
    public final NotificationLookup config;
    public final EntryListener eventSink;
    /**
     * Passed to FallbackLocationDao as testMode.
     */
    public final boolean allowFallback;
    /**
     * Passed to FallbackLocationDao, which multiplies it by 1000 to get the collector timeout in
     * milliseconds.
     */
    public final int intervalSeconds;
    /**
     * These four fields stay null until first requested; after that, every later call returns the
     * same instance.
     */
    public FallbackTrigger gpsSource;
    public JobTrigger passiveSource;
    public LocationScheduler networkSource;
    public FallbackLocationDao androidSource;

    public LocationProviders(
        Context context, Clock clock, Receiver mode,
        ContextProvider settings, Settings store, LocationFilter timeFilter,
        EntryListener eventSink, NotificationObserver scheduler,
        PermissionChecker permissions, NotificationLookup config,
        boolean allowFallback, int intervalSeconds
    ) {
        this.context = context;
        this.clock = clock;
        this.mode = mode;
        this.settings = settings;
        this.store = store;
        this.timeFilter = timeFilter;
        this.eventSink = eventSink;
        this.scheduler = scheduler;
        this.permissions = permissions;
        this.config = config;
        this.allowFallback = allowFallback;
        this.intervalSeconds = intervalSeconds;
    }

    @Override
    public final BaseScanner createScanner(DatabaseHelper dao) {
        // Built once, using the shared FallbackLocationDao from getFallbackDao.
        if (gpsSource == null) {
            gpsSource = new FallbackTrigger(
                context, settings, store, mode,
                getFallbackDao(), config
            );
        }
        return gpsSource;
    }

    @Override
    public final PermissionStateProvider getPermissions() {
        // Returns the same instance as getLocationSource.
        return getFallbackDao();
    }

    @Override
    public final LocationRequester getLocationSource() {
        return getFallbackDao();
    }

    @Override
    public final LocationReceiver createRanger(DatabaseHelper dao) {
        if (networkSource == null) {
            networkSource = new LocationScheduler(
                clock, store, mode, settings,
                scheduler, context, config
            );
        }
        return networkSource;
    }

    @Override
    public final Collection<ReceiverRegistry> getRegions(DatabaseHelper dao) {
        // These calls build gpsSource and networkSource before the list is made, so the list never
        // holds null for them. The order is always scanner, ranger, passiveSource.
        createScanner(dao);
        createRanger(dao);

        if (passiveSource == null) {
            passiveSource = new JobTrigger(context, mode, config);
        }

        return Arrays.asList(gpsSource, networkSource, passiveSource);
    }

    @Override
    public final Option<BeaconMonitorCallback> getBeaconHandler() {
        // There is no beacon handling, accuracy override or settings listener here; each of these
        // methods returns None.
        return None.getInstance();
    }

    @Override
    public final Option<Integer> getAccuracyOverride() {
        return None.getInstance();
    }

    @Override
    public final Monitor createMonitor() {
        // Returns a new NullListener on each call; it accepts every call and invokes no callback.
        return new NullListener();
    }

    @Override
    public final MonitorState getScanConfig() {
        // Shares passiveSource with getRegions, so both return the same JobTrigger whichever is
        // called first.
        if (passiveSource == null) {
            passiveSource = new JobTrigger(context, mode, config);
        }
        return passiveSource;
    }

    @Override
    public final Option<ResultListener> getSettingsOption() {
        return None.getInstance();
    }


    public final FallbackLocationDao getFallbackDao() {
        if (androidSource == null) {
            // "location" is the value of Context.LOCATION_SERVICE, so getSystemService returns the
            // LocationManager.
            LocationManager locationManager = (LocationManager) context.getSystemService("location");
            androidSource = new FallbackLocationDao(
                locationManager, clock, context,
                timeFilter, eventSink, permissions,
                allowFallback, intervalSeconds
            );
        }

        return androidSource;
    }
}
