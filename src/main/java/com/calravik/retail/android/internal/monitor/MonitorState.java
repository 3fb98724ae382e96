/*
 * Abstract scan state with scheduling, start and stop hooks. Its ScanCallbacks field is public and
 * stays null until assigned.
 */
package com.calravik.retail.android.internal.monitor;

public abstract class MonitorState {
	public ScanCallbacks callbacks;

	public abstract void scheduleDwell(long seconds);

	public abstract void scheduleDataUpdateRetry(boolean retry);

	public abstract void onStop();

	public abstract void onStart();
}
