/*
 * Holds the collaborators of the location feature and builds its ComponentProvider, a
 * LocationProviders wired with those collaborators and with fixed settings. createSource passes
 * allowFallback and maxAttempts on, and FallbackLocationDao uses them as its test-mode switch and
 * as its collection timeout in seconds. hasLocationServices reports whether the needed Google
 * libraries are present and whether Google Play Services is in a usable state.
 */
package com.calravik.retail.android.internal.monitor;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.calravik.retail.android.internal.beacon.PerformanceTracker;
import com.calravik.retail.android.internal.broadcast.EventStore;
import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.broadcast.NotificationObserver;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Receiver;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.dispatch.EntryListener;
import com.calravik.retail.android.internal.scheduler.LocationProviders;
import com.calravik.retail.android.internal.helpers.PermissionChecker;
import com.calravik.retail.android.internal.helpers.Preconditions;
import com.calravik.retail.android.internal.platform.ContextProvider;
import com.calravik.retail.android.internal.platform.DeviceStateProvider;

public final class LocationModule {
    public final Context context;
    public final Clock clock;
    public final Receiver adTracker;
    public final ContextProvider locationApi;
    public final Settings store;
    public final LocationFilter filter;
    public final EntryListener logger;
    public final NotificationObserver scheduler;
    public final PermissionChecker permissions;
    public final NotificationLookup config;
    public final DeviceStateProvider session;
    public final EventStore dispatcher;
    public final PerformanceTracker settings;

    public final boolean allowFallback;
    public final int maxAttempts;
    public final int timeoutMillis;

    public LocationModule(
        Context context, Clock clock, Receiver adTracker, ContextProvider locationApi,
        Settings store, EntryListener logger, LocationFilter filter,
        NotificationObserver scheduler, PermissionChecker permissions,
        PerformanceTracker settings, NotificationLookup config, DeviceStateProvider session,
        EventStore dispatcher
    ) {
        Preconditions.requireNonNull(context);
        Preconditions.requireNonNull(clock);
        Preconditions.requireNonNull(adTracker);
        Preconditions.requireNonNull(locationApi);
        Preconditions.requireNonNull(store);
        Preconditions.requireNonNull(logger);
        Preconditions.requireNonNull(filter);
        Preconditions.requireNonNull(scheduler);
        Preconditions.requireNonNull(permissions);
        Preconditions.requireNonNull(config);
        Preconditions.requireNonNull(session);
        Preconditions.requireNonNull(dispatcher);

        this.context = context;
        this.clock = clock;
        this.adTracker = adTracker;
        this.locationApi = locationApi;
        this.store = store;
        this.logger = logger;
        this.filter = filter;
        this.scheduler = scheduler;
        this.permissions = permissions;
        this.settings = settings;
        this.config = config;
        this.session = session;
        this.dispatcher = dispatcher;
        
        // allowFallback false means FallbackLocationDao never injects its test fix. maxAttempts 15
        // reaches FallbackLocationDao as intervalSeconds, which gives a collection timeout of 15 ×
        // 1000 = 15000 ms.
        this.allowFallback = false;
        this.maxAttempts = 15;
        this.timeoutMillis = 2000;
    }

    /**
     * Each call builds a new LocationProviders, so the components it caches lazily are not shared
     * between two sources. maxAttempts fills its intervalSeconds parameter.
     */
    public final ComponentProvider createSource() {
        return new LocationProviders(
            context, clock, adTracker, locationApi, store,
            filter, logger, scheduler, permissions,
            config, allowFallback, maxAttempts
        );
    }

    // True when the required libraries are on the classpath and Google Play Services is usable
    public final boolean hasLocationServices() {
        // If any of these five classes is missing, the method returns false and the Play Services
        // query below is never reached. Class.forName also initialises each class it finds.
        try {
            Class.forName("androidx.work.WorkManager");
            Class.forName("com.google.android.gms.common.api.GoogleApiClient");
            Class.forName("com.google.android.gms.location.LocationServices");
            Class.forName("com.google.android.gms.nearby.Nearby");
            Class.forName("com.google.android.gms.awareness.FenceClient");
        } catch (ClassNotFoundException e) {
            return false;
        }

        // Besides SUCCESS, the statuses SERVICE_UPDATING and SERVICE_VERSION_UPDATE_REQUIRED count
        // as usable. Every other status, such as SERVICE_MISSING or SERVICE_DISABLED, returns
        // false.
        int googlePlayStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return googlePlayStatus == ConnectionResult.SUCCESS ||
            googlePlayStatus == ConnectionResult.SERVICE_UPDATING ||
            googlePlayStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }
}
