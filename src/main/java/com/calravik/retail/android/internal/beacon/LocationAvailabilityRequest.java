/*
 * Transformer that the task runner applies to a FusedLocationProviderClient to start a location
 * availability query; it returns that task, and any other argument type fails the cast.
 */
package com.calravik.retail.android.internal.beacon;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.calravik.retail.android.internal.helpers.Transformer;

public final class LocationAvailabilityRequest implements Transformer {
    @Override
    public Object transform(Object client) {
        return ((FusedLocationProviderClient) client).getLocationAvailability();
    }
}
