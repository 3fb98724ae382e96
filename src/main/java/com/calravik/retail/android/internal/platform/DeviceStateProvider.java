package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.os.PowerManager;

/**
 * Reads device state for the sync and location decisions.
 */
public final class DeviceStateProvider {

    public final Context context;

    public DeviceStateProvider(Context context) {
        this.context = context;
    }

    /**
     * True when the app is exempt from battery optimizations (Doze).
     */
    public boolean isIgnoringBatteryOptimizations() {
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
