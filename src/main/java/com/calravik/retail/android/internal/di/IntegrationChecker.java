/*
 * Checks at runtime that the host app's manifest is set up as the library needs, and reports the
 * first problem found. runIntegrationChecks runs the checks in order; each one throws
 * IntegrationException on failure, so later checks are skipped once one fails. The message is then
 * logged under the app's label and shown as a long toast. Permission and boot-receiver checks run
 * only when checksEnabled is set, while the landing-page, notification-receiver and service checks
 * always run.
 */
package com.calravik.retail.android.internal.di;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.calravik.retail.android.LandingPageActivity;
import com.calravik.retail.android.PlotBootReceiver;
import com.calravik.retail.android.internal.helpers.PackageIntents;

import java.util.List;

/**
 * A wrapper class of the {@link PackageManager} to assert that an application has been integrated correctly.
 *
 * <p>The {@code IntegrationChecker} holds a reference to an {@link Context} and a boolean value
 * {@code checksEnabled}.
 *
 * @see Context
 */

public final class IntegrationChecker {
	public final Context context;
	public final PackageManager packageManager;
	public final boolean checksEnabled;

	public IntegrationChecker(Context context, boolean checksEnabled) {
		this.context = context;
		this.checksEnabled = checksEnabled;
		this.packageManager = this.context.getPackageManager();
	}

	public final void runIntegrationChecks() {
		try {
			if (this.checksEnabled) {
				checkPermissions();
				checkBootReceiver();
			}
			try {
				final ComponentName landingPage = new ComponentName(context, LandingPageActivity.class);
				// getActivityInfo throws NameNotFoundException when the activity isn't declared;
				// the returned info itself is not needed.
				packageManager.getActivityInfo(landingPage, 0);
			} catch (PackageManager.NameNotFoundException e) {
				throw new IntegrationException(
						"Activity com.calravik.retail.android.LandingPageActivity isn't registered in manifest");
			}
			checkOpenNotificationReceiver();
			checkServices();
		} catch (IntegrationException e) {
			String msg = e.getMessage();

			// Tag the log with the application label, falling back to the package name.
			String tag = "";
			String appName = context.getPackageName();
			// Any exception from the label lookup is swallowed so that building the report can't
			// fail on it.
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), 0);
				CharSequence appNameFromManifest = pm.getApplicationLabel(app);
				if (appNameFromManifest != null) {
					appName = appNameFromManifest.toString();
				}
			} catch (Exception ignored) {
			}
			tag += appName;

			Log.e(tag, "Not all steps that are mentioned in the integration manual are completed. " +
					"Please consult our documentation at https://docs.example/library-documentation-latest/");
			Log.e(tag, "Error message: " + msg);
			// Toasts need a thread with a Looper, so this method is meant to be called from the
			// main thread.
			Toast.makeText(
					context,
					"Plot integration error:\n" + msg,
					Toast.LENGTH_LONG
			).show();
		}
	}

	@SuppressWarnings("deprecation")
	public final void checkBootReceiver() {
		// The intent names PlotBootReceiver explicitly, so an empty result means the package
		// manager knows no such receiver.
		Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setClass(context, PlotBootReceiver.class);

		List<ResolveInfo> result = packageManager.queryBroadcastReceivers(
				intent, 0);

		if (result.isEmpty()) {
			throw new IntegrationException(
					"Unable to find PlotBootReceiver, Plot won't automatically start after " +
							"reboot");
		}
	}

	public final void checkOpenNotificationReceiver() {
		int openReceivers = PackageIntents.countOpenReceivers(context);
		// Zero or one receiver passes; only two or more throw.
		if (openReceivers > 1) {
			String intentName = PackageIntents.qualifiedName(context, "plot.OpenNotification");
			throw new IntegrationException(
					"More than one receiver for Intent '" + intentName + "'");
		}
	}

	@SuppressWarnings("deprecation")
	public final void checkPermissions() {
		String[] permissions;
		// Below Android 6.0, fine location must be declared as well; from 6.0 on it is left out of
		// this check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			permissions = new String[]{
					android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
					android.Manifest.permission.INTERNET,
					android.Manifest.permission.ACCESS_FINE_LOCATION,
					android.Manifest.permission.WAKE_LOCK
			};
		} else {
			permissions = new String[]{
					android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
					android.Manifest.permission.INTERNET,
					android.Manifest.permission.WAKE_LOCK,
			};
		}
		for (String permission : permissions) {
			int hasPermission = packageManager.checkPermission(permission, context.getPackageName());
			// The first permission the package lacks stops the loop and names that permission in
			// the message.
			if (hasPermission == PackageManager.PERMISSION_DENIED) {
				throw new IntegrationException("Permission '" + permission + "' not defined");
			}
		}
	}

	public final void checkServices() {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SERVICES);
			// Any declared service whose class name contains PlotBackgroundService fails the
			// check.
			ServiceInfo[] services = info.services;
			for (ServiceInfo service : services) {
				if (service.name.contains("com.calravik.retail.android.PlotBackgroundService")) {
					throw new IntegrationException("Service " + "com.calravik.retail.android.PlotBackgroundService"
							+ " must not be registered in the manifest");
				}
			}
		} catch (PackageManager.NameNotFoundException ignored) {
			// A missing package info only prints a stack trace, so runIntegrationChecks finishes
			// without a report.
			ignored.printStackTrace();
		}
	}

	/**
	 * Unchecked, so the check methods can throw it without declaring it; runIntegrationChecks is
	 * where it is caught.
	 */
	public static final class IntegrationException extends RuntimeException {
		public IntegrationException(String message) {
			super(message);
		}
	}
}
