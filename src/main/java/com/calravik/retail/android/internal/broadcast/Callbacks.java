/*
 * Declares the listener type that receives a success flag and an optional context when a piece of
 * work finishes.
 */
package com.calravik.retail.android.internal.broadcast;

import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

public interface Callbacks {
    interface ResultListener {
        void onResult(boolean success, Option<PlotContext> context);
    }
}
