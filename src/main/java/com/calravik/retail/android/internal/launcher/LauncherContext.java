/*
 * Pairs an ActivityLauncher with a Context so the two can be passed around as one LaunchTarget. It
 * only stores the two references it is given.
 */
package com.calravik.retail.android.internal.launcher;

import android.content.Context;

import com.calravik.retail.android.internal.platform.LaunchTarget;

public final class LauncherContext implements LaunchTarget {
	public final ActivityLauncher launcher;
	public final Context context;

	public LauncherContext(ActivityLauncher launcher, Context context) {
		this.launcher = launcher;
		this.context = context;
	}

}
