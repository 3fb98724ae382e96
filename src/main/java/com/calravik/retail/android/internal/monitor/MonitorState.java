package com.calravik.retail.android.internal.monitor;

/**
 * Timing and lifecycle controls a scanning backend implements; the period is in milliseconds.
 */
public abstract class MonitorState {
	public ScanCallbacks callbacks;

	public abstract void setPeriod(long millis);

	public abstract void setForeground(boolean foreground);

	public abstract void onStop();

	public abstract void onStart();
}
