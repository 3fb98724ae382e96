/*
 * Collects descriptive facts about the host app and device: the app label and version name, the
 * manufacturer and model, and which cross-platform framework is present, judged by which known
 * classes load. The getters return fixed placeholders such as unknown when a lookup fails or
 * yields null, rather than throwing. The static findReceiverClass resolves the single broadcast
 * receiver in this package for a named action.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.calravik.retail.android.internal.api.Stream;
import com.calravik.retail.android.internal.helpers.Options;
import com.calravik.retail.android.internal.helpers.PackageIntents;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class PendingIntents implements Stream {

    public final Context context;

    public PendingIntents(Context context){
        this.context = context;
    }

    public String getAppName() {

        final String packageName = context.getPackageName();

        try {
            final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            final CharSequence appLabel = context.getPackageManager().getApplicationLabel(appInfo);

            // A null label falls through to the fallback, the same as a failed lookup.
            if (appLabel != null) {
                return appLabel.toString();
            }
        } catch (Exception e) {
            // Shouldn't happen
        }

        // Fallback
        return "unknown: " + packageName;
    }

    public String getAppVersion() {
        String appVersion = "unknown";

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // An app that declares no versionName keeps the value unknown.
            if (pi.versionName != null) {
                appVersion = pi.versionName;
            }
        } catch (Exception e) {
            // Shouldn't happen
        }
        return appVersion;
    }

    public String getManufacturer() {
        if (Build.MANUFACTURER != null) {
            return Build.MANUFACTURER;
        }
        return "unknown";
    }

    public String getModel() {
        String model = "unknown";

        if (Build.MODEL != null) {
            model = Build.MODEL;
            final String manufacturer = getManufacturer();
            // Drops a leading manufacturer name; for example, manufacturer Maker and model Maker
            // X1 give X1. The check is case-sensitive, so a model starting with a lowercase maker
            // is returned whole.
            if (model.startsWith(manufacturer)) {
                model = model.substring(manufacturer.length()).trim();
            }
        }
        return model;
    }

    /**
     * The checks run in a fixed order and each hit overwrites the last. When several frameworks'
     * classes are present the last match wins: react over xamarin over appcelerator over cordova.
     * With none present the result stays native.
     */
    public String getFramework() {

        String framework = "native";

        try {
            Class.forName("org.apache.cordova.CordovaActivity");
            framework = "cordova";
        } catch (Exception ignore) {
        }

        try {
            Class.forName("org.appcelerator.titanium.TiActivity");
            framework = "appcelerator";
        } catch (Exception ignore) {
        }

        try {
            Class.forName("mono.android.Runtime");
            framework = "xamarin";
        } catch (Exception ignore) {
        }

        try {
            Class.forName("com.facebook.react.ReactActivity");
            framework = "react";
        } catch (Exception ignore) {
        }

        return framework;
    }

    /**
     * The same overwrite order applies: a Cordova version read by reflection is replaced by
     * Titanium's getVersion result, and both by the fixed mono text when the Mono runtime class
     * loads. Catching Throwable lets a missing class or member keep the earlier value, ending as
     * an empty string if nothing matches.
     */
    public String getFrameworkVersion() {
        String frameworkVersion = "";

        try {
            final Class<?> cordovaWebView = Class.forName("org.apache.cordova.CordovaWebView");
            final Field version = cordovaWebView.getField("CORDOVA_VERSION");
            frameworkVersion = (String) version.get(cordovaWebView);
        } catch (Throwable ignore) {
        }

        try {
            final Class<?> titaniumModule = Class.forName("ti.modules.titanium.TitaniumModule");
            final Method method = titaniumModule.getMethod("getVersion");
            final Object instance = titaniumModule.newInstance();
            frameworkVersion = (String) method.invoke(instance);
        } catch (Throwable ignore) {
        }

        try {
            Class.forName("mono.android.Runtime");
            frameworkVersion = "unknown mono version";
        } catch (Throwable ignore) {
        }

        return frameworkVersion;
    }

    /**
     * The action is the name as qualified by PackageIntents, restricted to this app's package.
     * Exactly one receiver yields its class. A second match logs a warning and returns None, and a
     * receiver class that cannot be loaded logs an error and returns None. With no receivers,
     * clazz stays null and the result is Options.optionOf(null).
     */
    public static Option<Class<?>> findReceiverClass(String name, Option<PlotContext> plotContext, Context context) {
        PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(PackageIntents.qualifiedName(context, name));
        intent.setPackage(context.getPackageName());

        List<ResolveInfo> recs = packageManager.queryBroadcastReceivers(intent, 0);

        try {
            Class<?> clazz = null;
            for (ResolveInfo rec : recs) {
                // Each candidate is loaded before the duplicate check, so a second receiver whose
                // class fails to load ends in the ClassNotFoundException path instead of the
                // duplicate warning.
                Class<?> candidate = Class.forName(rec.activityInfo.name);
                if (clazz == null) {
                    clazz = candidate;
                } else {
                    PlotLogger.logDebug(context, plotContext, "SystemPhoneStateDao", "Warning: Multiple receivers for '%s' registered.", name);
                    return None.getInstance();
                }
            }
            return Options.optionOf(clazz);
        } catch(ClassNotFoundException ignored) {
            PlotLogger.logError(context, "SystemPhoneStateDao", "ClassNotFoundException", ignored);
            return None.getInstance();
        }
    }

}
