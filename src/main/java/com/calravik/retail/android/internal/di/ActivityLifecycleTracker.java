/*
 * Turns application-wide activity resume and stop callbacks into app-level foreground and
 * background attribution events, sent through BroadcastHandler. The constructor registers the
 * tracker right away. A set of resumed activity identifiers marks when the whole app changes
 * state: foreground fires only when the set was empty on resume, and background only when it
 * becomes empty on stop. Both are skipped across configuration changes.
 */
package com.calravik.retail.android.internal.di;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calravik.retail.android.internal.helpers.Marker;
import com.calravik.retail.android.internal.helpers.PlotLogger;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Tracks resumed activity instances, each keyed by package-qualified class name and instance identity, so the foreground and background
 * events fire once per transition, not once per activity.
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks, Marker {

	public final Context context;
	/**
	 * Raw set of strings shaped package.LocalClassName@identityHashCode; the identity part keeps
	 * two live instances of one activity class apart.
	 */
	public final HashSet resumedActivities = new HashSet();
	/**
	 * Copied from the last stopped activity; while true, a stop-and-resume pair caused by a
	 * configuration change emits neither event.
	 */
	public boolean changingConfigurations = false;

	public ActivityLifecycleTracker(Context context){
		this.context = context;
		this.registerCallbacks();
	}

	/**
	 * Wraps the event name and a single item_id entry in an internal intent that BroadcastHandler
	 * dispatches on a background task.
	 */
	public final void sendAttributionEvent(String name, String item) {
		Intent intent = new Intent("com.calravik.internal.send_attribution_event");
		intent.putExtra("actionName", name);
		HashMap<String, String> extra = new HashMap<String, String>();
		extra.put("item_id", item);
		intent.putExtra("extra", extra);

		BroadcastHandler.handleBroadcast("ActivityLifecycle", context, intent);
	}

	public final void registerCallbacks() {
		// Callbacks can only be registered on an Application; with any other application context
		// the tracker never receives events.
		Context appContext = context.getApplicationContext();
		if (appContext instanceof Application) {
			final Application app = (Application)appContext;
			app.registerActivityLifecycleCallbacks(this);
		}
	}

	public final boolean hasForegroundActivities(){
		return !this.resumedActivities.isEmpty();
	}

	// Unused stubs:
	@Override
	public final void onActivityPaused(Activity activity) {
	}

	@Override
	public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public final void onActivityStarted(Activity activity) {
	}

	@Override
	public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public final void onActivityDestroyed(Activity activity) {
	}

	// End of unused stubs
	@Override
	public final void onActivityResumed(Activity activity) {
		try {
			String activityIdentifier = activity.getPackageName() + "." + activity.getLocalClassName();
			// Checked before the add below, so only a resume into an empty set counts as entering
			// the foreground.
			if (!hasForegroundActivities() && !changingConfigurations) {
				sendAttributionEvent("app_in_foreground", activityIdentifier);
				
				// Request an update when the app enters the foreground.
				Intent updateMetersIntent = new Intent("com.calravik.internal.foreground_update");
				BroadcastHandler.handleBroadcast("ActivityLifecycle", context, updateMetersIntent);			
			}
			resumedActivities.add(activityIdentifier + "@" + System.identityHashCode(activity));
		} catch (Exception e) {
			PlotLogger.logError(context, "ActivityLifecycle", "Unhandled exception in onActivityResumed", e);
		}
	}

	@Override
	public final void onActivityStopped(Activity activity) {
		try {
			changingConfigurations = activity.isChangingConfigurations();

			String activityIdentifier = activity.getPackageName() + "." + activity.getLocalClassName();
			resumedActivities.remove(activityIdentifier + "@" + System.identityHashCode(activity));
			if (!hasForegroundActivities() && !changingConfigurations) {
				sendAttributionEvent("app_in_background", activityIdentifier);
			}
		} catch (Exception e) {
			PlotLogger.logError(context, "ActivityLifecycle", "Unhandled exception in onActivityStopped", e);
		}
	}
}
