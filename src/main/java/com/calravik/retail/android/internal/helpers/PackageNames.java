/*
 * Checks the running app's package name against fixed names.
 */
package com.calravik.retail.android.internal.helpers;

import android.content.Context;

public final class PackageNames {

    /**
     * Exact string match against three package names.
     */
    public static boolean isTestOrExampleApp(final Context context) {
        return isPackage(context, "com.calravik.retail.android.testapp")
                || isPackage(context, "com.calravik.retail.android.example")
                || isPackage(context, "com.calravik.retail.android.example.dev");
    }

    /**
     * Any exception from getPackageName is treated as not matching.
     */
    public static boolean isPackage(Context context, final String packageName) {
        try {
            return context.getPackageName().equals(packageName);
        } catch (Exception e) {
            return false;
        }
    }
}
