/*
 * Requests one location for a LocationConsumer, with an optional PlotContext; FallbackLocationDao
 * answers through the consumer.
 */
package com.calravik.retail.android.internal.monitor;

import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

public interface LocationRequester {
    void onLocationResult2(LocationConsumer locationConsumer, Option<PlotContext> context);
}
