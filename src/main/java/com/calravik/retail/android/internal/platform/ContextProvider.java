/*
 * Holds one Context for sharing; NotificationCanceller uses it for pre-S broadcast intents.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;

public final class ContextProvider {

    public final Context context;

    public ContextProvider(Context context) {
        this.context = context;
    }
}
