/*
 * Runs a BroadcastReceiver, given only its class, on the main thread of the given Context. It
 * builds the receiver with its public no-argument constructor and calls entryCallback.onError
 * before posting. It calls onComplete only after onReceive returns without throwing. Construction
 * and receiver failures are logged, not rethrown.
 */
package com.calravik.retail.android.internal.dispatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.util.Option;

public final class BroadcastDispatcher {
    public static void dispatch(String str, EntryCallback entryCallback, Intent intent, Option<Class<?>> option, Context context) {
        // An absent or null class means there is nothing to dispatch, so neither callback fires.
        if (option == null || option.isEmpty()) {
            return;
        }
        try {
            final BroadcastReceiver bReceiver = (BroadcastReceiver) option.get().getConstructor().newInstance();
            // Receiver work is posted to the Context's main looper, so dispatch returns before
            // onReceive has run.
            Handler handler = new Handler(context.getMainLooper());
            if (entryCallback != null) {
                entryCallback.onError(str);
            }
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        bReceiver.onReceive(context, intent);
                        if (entryCallback != null) {
                            entryCallback.onComplete(str);
                        }
                    } catch (Exception e) {
                        PlotLogger.logError(context, str, "Unhandled exception in BroadcastCallEntryPoint", e);
                    }
                }
            });
        } catch (Exception e) {
            PlotLogger.logError(context, str, "Failed to construct BroadcastReceiver", e);
        }
    }
}
