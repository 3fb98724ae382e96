/*
 * Keeps the latest roaming, metered and Wi-Fi state reported by the system in public fields of a
 * lazily created shared instance, which ConnectivityRegistrar registers as a network callback. The
 * flags start false and change only in onCapabilitiesChanged. onAvailable and onLost just call the
 * base class, so after a loss the fields still hold the last reported values.
 */
package com.calravik.retail.android.internal.platform;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * This singleton class provides static network information.
 * */
public final class NetworkStateMonitor extends ConnectivityManager.NetworkCallback {

    public static NetworkStateMonitor instance;

    public Boolean metered;
    public Boolean roaming;
    public Boolean wifi;

    public NetworkStateMonitor() {
        metered = Boolean.FALSE;
        roaming = Boolean.FALSE;
        wifi = Boolean.FALSE;
    }

    public static NetworkStateMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkStateMonitor();
        }
        return instance;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);

        // Each flag is the negation of a NOT_ capability, so a network that lacks NOT_ROAMING
        // reads as roaming.
        roaming = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        metered = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        wifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
    }
}
