/*
 * Bundles the Android context, the stores, the device state provider and the clock given to the
 * constructor with three fixed limits that the constructor does not take.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.Context;

import com.calravik.retail.android.internal.broadcast.NotificationObserver;
import com.calravik.retail.android.internal.database.CooldownStore;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Setting;
import com.calravik.retail.android.internal.api.Source;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.platform.DeviceStateProvider;

public final class GeofenceSettings implements NotificationObserver {
    public final Context context;
    public final Setting dataStore;
    public final NotificationStore listener;
    public final DeviceStateProvider locationProvider;
    public final CooldownStore settingsStore;
    public final Clock clock;
    public final Source eventStore;
    public final int maxResults =
        5;
    /**
     * 10 * 60 gives 600 seconds.
     */
    public final int maxAgeSeconds =
        10 * 60;
    /**
     * Evaluates to about 13.89, which is 50 km/h converted to metres per second.
     */
    public final double maxSpeed =
        50.0 * 1000.0 / 3600.0;

    public GeofenceSettings(Context context, Setting dataStore, NotificationStore listener, DeviceStateProvider locationProvider, CooldownStore settingsStore, Clock clock, Source eventStore) {
        this.dataStore = dataStore;
        this.context = context;
        this.listener = listener;
        this.locationProvider = locationProvider;
        this.settingsStore = settingsStore;
        this.clock = clock;
        this.eventStore = eventStore;
    }
}
