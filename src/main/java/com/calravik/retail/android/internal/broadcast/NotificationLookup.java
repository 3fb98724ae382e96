/*
 * Declares how plot contexts are found by intent or trigger and how the current one is set or
 * cleared. It also provides a helper that tags an intent with a context's id.
 */
package com.calravik.retail.android.internal.broadcast;

import android.content.Intent;

import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.util.Option;

public interface NotificationLookup {
    public Option<PlotContext> findByIntent(Intent intent);
    public void setCurrent(Option<PlotContext> context);
    public void clearCurrent(Option<PlotContext> context);
    public Option<PlotContext> findByTrigger(TriggerType2 triggerType, Class<?> clazz);
    public Option<PlotContext> findByTriggerAndName(TriggerType2 triggerType, String triggerName, Class<?> clazz);

    /**
     * Stores the context UUID as a string under CONTEXT_INTENT_ID. An empty Option leaves the
     * intent unchanged.
     */
    public static void addContextIdExtra(Intent intent, Option<PlotContext> context) {
        if (!context.isEmpty()) {
            intent.putExtra("CONTEXT_INTENT_ID", context.get().uuid.toString());
        }
    }
}
