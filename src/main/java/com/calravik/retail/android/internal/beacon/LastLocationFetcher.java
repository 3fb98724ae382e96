/*
 * Adapts the fused provider's last-location query to the Transformer shape that
 * GoogleTaskRunner.runApi applies once the API is available; the task may complete with a null
 * location.
 */
package com.calravik.retail.android.internal.beacon;

import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.helpers.Transformer;

public final class LastLocationFetcher implements Transformer<FusedLocationProviderClient, Task<Location>> {
    @Override
    public Task<Location> transform(FusedLocationProviderClient from) {
        return from.getLastLocation();
    }
}
