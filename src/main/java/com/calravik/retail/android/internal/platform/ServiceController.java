/*
 * Reads and writes Plot's service flags in the _plotSettings SharedPreferences file, which is
 * opened in multi-process mode on each call. Writes use apply, so the in-memory value changes at
 * once while the disk write happens asynchronously.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravik.retail.android.internal.api.Sender;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

/**
 * Provides access to the shared preferences for Plot.
 */
public final class ServiceController implements Sender {

    public final Context context;

    public ServiceController(Context context) {
        this.context = context;
    }

    public SharedPreferences getPreferences() {
        return context.getSharedPreferences("_plotSettings", Context.MODE_MULTI_PROCESS);
    }

    public void setServiceEnabled(boolean value) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("PLOT_SERVICE_ENABLED", value);
        editor.apply();
    }

    public Option<Boolean> getServiceEnabled() {
        SharedPreferences p = getPreferences();
        // The flag is tri-state: None before it was ever written, otherwise the stored value. The
        // false default given to getBoolean is never used, because the key is known to exist.
        if (!p.contains("PLOT_SERVICE_ENABLED"))
            return None.getInstance();
        else
            return new Some<>(p.getBoolean("PLOT_SERVICE_ENABLED", false));
    }

    public void setLocationServicesRequested(long date) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong("PLOT_DATE_LOCATION_SERVICES_REQUESTED", date);
        editor.apply();
    }
}
