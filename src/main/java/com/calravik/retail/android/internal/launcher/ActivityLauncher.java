/*
 * Starts an Intent for the app, choosing the method by platform release and by a stored setting.
 * launchActivity picks a LaunchStrategy from the SDK level, reads the add-main-activity flag from
 * Settings, and passes both to the strategy. The strategy classes are inner (non-static) so they
 * can use this launcher's context.
 */
package com.calravik.retail.android.internal.launcher;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.calravik.retail.android.internal.api.Settings;

public final class ActivityLauncher {
	public final Context context;
	public final Settings sessionStore;

	public ActivityLauncher(Context context, Settings sessionStore) {
		this.context = context;
		this.sessionStore = sessionStore;
	}
	public void launchActivity(Intent intent) {
		Build.VERSION version = new Build.VERSION();
		// Jelly Bean and later use the task-stack strategy. Earlier releases always launch
		// directly, so the main-activity flag has no effect there.
		LaunchStrategy strategy = version.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
				? new StackLaunchStrategy() : new DirectLaunchStrategy();

		// The isEmpty check guards get(). An unset option counts as false, so the main activity is
		// stacked only when the setting is present and true.
		boolean shouldLaunchMainActivity =  !(sessionStore.getAddMainActivityToBackStack().isEmpty()) && sessionStore.getAddMainActivityToBackStack().get();

		strategy.launch(intent, shouldLaunchMainActivity);
	}

	public interface LaunchStrategy {
		void launch(Intent intent, boolean addMainActivity);
	}

	public final class DirectLaunchStrategy implements LaunchStrategy {
		@Override
		public void launch(Intent intent, boolean addMainActivity) {
			// FLAG_ACTIVITY_NEW_TASK is needed for startActivity to work when the context is not
			// an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(intent);
		}
	}

	public final class StackLaunchStrategy implements LaunchStrategy {
		@Override
		public void launch(Intent intent, boolean addMainActivity) {
			if (addMainActivity) {
				final TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

				final PackageManager packageManager = context.getPackageManager();
				// This is null when the package has no launcher entry, and the stack then holds
				// only the target intent.
				final Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
				if (launchIntent != null) {
					taskStackBuilder.addNextIntent(launchIntent);
				}
				// The target is added last so it sits on top, and Back returns to the app's main
				// screen.
				taskStackBuilder.addNextIntent(intent);

				taskStackBuilder.startActivities();
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	}
}
