/*
 * Sends Plot log messages to Android's Log at warning, error or debug level. Each tag gets a Plot/
 * prefix, and an empty Option is passed as a null throwable, which Log accepts.
 */
package com.calravik.retail.android.internal.platform;

import android.util.Log;

import com.calravik.retail.android.internal.api.Logger;
import com.calravik.retail.android.internal.util.Option;

public final class SystemLogger implements Logger {

    @Override
    public void warn(String tag, String message, Option<Throwable> exception) {
        Log.w("Plot/" + tag, message, exception.getOrElse((Throwable)null));
    }

    @Override
    public void error(String tag, String message, Option<Throwable> exception) {
        Log.e("Plot/" + tag, message, exception.getOrElse((Throwable)null));
    }

    @Override
    public void debug(String tag, String message, Option<Throwable> exception) {
        Log.d("Plot/" + tag, message, exception.getOrElse((Throwable)null));
    }
}
