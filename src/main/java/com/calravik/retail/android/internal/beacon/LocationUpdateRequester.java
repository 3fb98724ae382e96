/*
 * Registers a LocationUpdateCallback with the fused provider, using the request it was built with
 * and delivering results on the main Looper; that callback's onLocationResult then reposts them to
 * the dispatcher.
 */
package com.calravik.retail.android.internal.beacon;

import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.helpers.Transformer;

public final class LocationUpdateRequester implements Transformer<FusedLocationProviderClient, Task<Void>> {
    public final GoogleLocationDao.LocationUpdateCallback callback;

    public LocationUpdateRequester(GoogleLocationDao.LocationUpdateCallback locationUpdateCallback) {
        this.callback = locationUpdateCallback;
    }

    @Override
    public Task<Void> transform(FusedLocationProviderClient from) {
        return from.requestLocationUpdates(this.callback.request, this.callback, Looper.getMainLooper());
    }
}
