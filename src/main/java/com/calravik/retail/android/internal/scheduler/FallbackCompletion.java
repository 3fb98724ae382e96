/*
 * Waits for the outcome of a fallback location request, then tells the stored callback that the
 * FallbackSlcTrigger work is complete, whatever the outcome holds.
 */
package com.calravik.retail.android.internal.scheduler;

import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.monitor.LocationConsumer;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.util.Option;

public final class FallbackCompletion implements LocationConsumer {

    public FallbackCompletion(EntryCallback tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onLocation(Option<GeoPointWithAccuracy> option) {
        // The finally block makes onComplete run even if reading the option throws.
        try {
            option.isEmpty();
        } finally {
            tracker.onComplete("FallbackSlcTrigger");
        }
    }

    public final EntryCallback tracker;

}
