/*
 * Runs one timer tick for the settings service. It takes a named lock from the service's logger,
 * creates a foreground-trigger context, passes both to the lifecycle's dwell handler, then
 * releases the lock and clears the context.
 */
package com.calravik.retail.android.internal.broadcast;

import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.helpers.BroadcastLockFactory;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.util.Option;

public final class ContextTimerTask implements Runnable {
    public final SettingsService service;

    public ContextTimerTask(SettingsService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        final EntryCallback entryPoint = ((BroadcastLockFactory) service.logger)
                .newLock("SettingsService_createTimerAction");
        final Option<PlotContext> context = service.triggerManager.findByTrigger(
                TriggerType2.TRIGGER_FOREGROUND, ContextTimerTask.class);
        // The finally block releases the lock and clears the context even when onDwell throws, so
        // neither outlives this run.
        try {
            service.lifecycle.onDwell(entryPoint, context);
        } finally {
            ((BroadcastLockFactory.BroadcastLock) entryPoint).onComplete("SettingsService_createTimerAction");
            service.triggerManager.clearCurrent(context);
        }
    }
}
