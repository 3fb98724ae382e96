/*
 * Passes results on: a bare EntryCallback, a LocationMarker state, or an optional location with
 * optional lists of entered and exited Notification2. LocationProviders.createRanger returns a
 * LocationScheduler as this type.
 */
package com.calravik.retail.android.internal.monitor;

import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;

public interface LocationReceiver {
    void report(EntryCallback callback);

    void reportState(LocationMarker state);

    void reportLocations(
        Option<GeoPointWithAccuracy> location,
        Option<List<Notification2>> entered,
        Option<List<Notification2>> exited,
        EntryCallback callback
    );
}
