/*
 * Registers the shared NetworkStateMonitor instance with the system ConnectivityManager, so its
 * capability callbacks keep the monitor's roaming, metered and Wi-Fi flags current. The monitor is
 * fetched in the constructor, but nothing is registered until register is called.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;

import com.calravik.retail.android.internal.api.Provider;

public final class ConnectivityRegistrar implements Provider {

    public final Context context;
    public final NetworkStateMonitor networkCallback;

    public ConnectivityRegistrar(Context context) {
        this.context = context;
        this.networkCallback = NetworkStateMonitor.getInstance();
    }

    public void register() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        connectivityManager.registerNetworkCallback(
                new NetworkRequest.Builder().build(), networkCallback);
    }

}
