/*
 * Builds action names prefixed by the app's package name and counts receivers registered for one
 * of them.
 */
package com.calravik.retail.android.internal.helpers;

import android.content.Context;
import android.content.Intent;

public final class PackageIntents {

    /**
     * Example: package "com.example.app" and name "plot.OpenNotification" give
     * "com.example.app.plot.OpenNotification".
     */
    public static String qualifiedName(Context context, String name) {
        return context.getPackageName() + "." + name;
    }

    public static int countOpenReceivers(Context context) {
        String openNotificationIntentAction = qualifiedName(context, "plot.OpenNotification");
        Intent openNotificationIntent = new Intent(openNotificationIntentAction);
        // setPackage limits the query to receivers inside this app.
        openNotificationIntent.setPackage(context.getPackageName());
        return context.getPackageManager().queryBroadcastReceivers(openNotificationIntent, 0).size();
    }
}
