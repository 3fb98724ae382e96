/*
 * Turns a notification's data string into an activity launch and logs any failure instead of
 * throwing.
 */
package com.calravik.retail.android.internal.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.launcher.ActivityLauncher;
import com.calravik.retail.android.internal.api.Settings;

/**
 * Opens the notification's data as a URI, or launches the app when the data is empty.
 */
public final class OpenUriAction {

    public static void openUri(Context context, FilterableNotification n, Settings settings) {
        // A null notification or null data does nothing, while an empty string takes the
        // app-launch branch below.
        if (n == null || n.getData() == null) {
            return;
        }

        try {
            String uriString = n.getData();
            if ("".equals(uriString)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (intent != null) {
                    // NEW_TASK is required by Android when startActivity is called from a context
                    // that is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } else {
                Uri uri = Uri.parse(uriString);
                Intent uriIntent = new Intent(Intent.ACTION_VIEW, uri);
                // Any other string is parsed as a URI and opened with ACTION_VIEW through
                // ActivityLauncher.
                new ActivityLauncher(context, settings).launchActivity(uriIntent);
            }
        } catch (Throwable exc) {
            PlotLogger.logError(context, "OpenUriAction", "Error opening URI: " + n.getData(), exc);
        }
    }
}
