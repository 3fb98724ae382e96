/*
 * Empty listener type set on BeaconMonitorCallback. BeaconMonitor casts it to BeaconService2
 * before use.
 */
package com.calravik.retail.android.internal.monitor;

public interface MonitorCallbackListener {
}
