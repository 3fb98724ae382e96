/*
 * Sends a phone_state analytics event when the app, platform, hardware or integration setup
 * differs from what was stored at the last send, and another when the location permission changes.
 * reportPhoneState reads every stored value, gathers the current ones from the device info and
 * package receivers, and compares them. On any missing or differing value it logs the event and
 * stores the new values, so the next call stays silent. It then registers reportLocationChange
 * with the permission provider, which compares the reported permission with the stored one in the
 * same way.
 */
package com.calravik.retail.android.internal.broadcast;

import android.os.Build;

import androidx.annotation.NonNull;

import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.api.Stream;
import com.calravik.retail.android.internal.helpers.PackageIntents;
import com.calravik.retail.android.internal.monitor.AccuracyNames;
import com.calravik.retail.android.internal.monitor.IntPair;
import com.calravik.retail.android.internal.monitor.PermissionNames;
import com.calravik.retail.android.internal.monitor.PermissionStateProvider;
import com.calravik.retail.android.internal.platform.PendingIntents;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.HashMap;

final public class PhoneStateReporter implements NotificationListener {
    /**
     * Copy of the stored public token as this instance last saw it; null until the first
     * reportPhoneState call.
     */
    public Option<String> lastFilterKey;
    public final Settings prefs;
    public final Stream appInfo;
    public final PermissionStateProvider locationSource;
    public final EventStore analytics;
    public final Clock clock;
    /**
     * Play services version given at construction; it is compared with the stored value and stored
     * like the other values.
     */
    public Option<Integer> googlePlayVersion;

    public PhoneStateReporter(@NonNull EventStore analytics,
                              @NonNull PermissionStateProvider locationSource,
                              @NonNull Stream appInfo,
                              @NonNull Settings prefs,
                              @NonNull Clock clock,
                              @NonNull Option<Integer> googlePlayVersion) {
        this.analytics = analytics;
        this.locationSource = locationSource;
        this.appInfo = appInfo;
        this.prefs = prefs;
        this.clock = clock;
        this.googlePlayVersion = googlePlayVersion;
    }

    /**
     * Submits {@code phone_state} analytics event when the phone state changed. Also registers
     * a listener that submits one when the location permission changes.
     */
    public final void reportPhoneState() {
        Option<String> oldAppName = prefs.getAppName();
        Option<String> oldAppVersion = prefs.getAppVersion();
        Option<String> oldPlatform = prefs.getPlatform();
        Option<String> oldPlatformVersion = prefs.getPlatformVersion();
        Option<String> oldFramework = prefs.getFramework();
        Option<String> oldFrameworkVersion = prefs.getFrameworkVersion();
        Option<String> oldHardwareManufacturer = prefs.getHardwareManufacturer();
        Option<String> oldHardwareModel = prefs.getHardwareModel();
        Option<String> oldPlotVersion = prefs.getPlotVersion();
        Option<String> oldPublicToken = prefs.getPublicToken();
        Option<Boolean> hasNotificationFilter = prefs.getHasNotificationFilter();
        Option<Boolean> hasCustomNotificationHandler = prefs.getHasCustomNotificationHandler();
        Option<Boolean> hasCustomGeotriggerHandler = prefs.getHasCustomGeotriggerHandler();
        Option<Integer> oldPlayServicesVersion = prefs.getPlayServicesVersion();
        Option<Boolean> hasFeedbackService = prefs.getHasEventFilter();

        // Null only before the first call; afterwards it tracks the stored public token.
        if (lastFilterKey == null) {
            // Initialised on the first run with the current value of the setting.
            lastFilterKey = prefs.getPublicToken();
        }

        // appInfo must be a PendingIntents; any other Stream implementation causes a
        // ClassCastException here.
        PendingIntents deviceInfo = (PendingIntents) appInfo;
        String appName = deviceInfo.getAppName();
        String appVersion = deviceInfo.getAppVersion();
        String osVersion = Build.VERSION.RELEASE;
        // A null release string becomes "unknown", so neither the comparison nor the stored value
        // ever sees null.
        if (osVersion == null) {
            osVersion = "unknown";
        }
        String framework = deviceInfo.getFramework();
        String frameworkVersion = deviceInfo.getFrameworkVersion();
        String hardwareManufacturer = deviceInfo.getManufacturer();
        String hardwareModel = deviceInfo.getModel();
        // hasFilter, hasPushReceiver and feedbackServiceDefined are true when findReceiverClass
        // returns a non-empty result for the given name; hasNotificationHandler is true when
        // countOpenReceivers is positive.
        boolean hasFilter = !PendingIntents.findReceiverClass("plot.FilterNotifications",
                None.getInstance(),
                deviceInfo.context).isEmpty();
        boolean hasNotificationHandler = PackageIntents.countOpenReceivers(deviceInfo.context) > 0;

        boolean hasPushReceiver = !PendingIntents.findReceiverClass("plot.HandleGeotriggers",
                None.getInstance(),
                deviceInfo.context).isEmpty();

        // Defaults to false when unset. It is sent in the event but not compared, so a change to
        // it alone sends no event.
        boolean useAwareness = prefs.getUseAwareness().getOrElse(Boolean.FALSE);

        boolean feedbackServiceDefined = PendingIntents.findReceiverClass("plot.FilterEvents",
                None.getInstance(),
                deviceInfo.context).isDefined();

        // Any missing stored value or any mismatch sends the event. Each isEmpty check sits before
        // the matching get() in the chain, so short-circuit evaluation never calls get() on an
        // empty Option. After an app update only appVersion differs, so the event is sent once;
        // the next call finds it equal and sends nothing. For the token: if lastFilterKey holds A
        // and the stored token is now B, the event is sent and lastFilterKey becomes B.
        if (oldAppName.isEmpty() ||
                oldAppVersion.isEmpty() ||
                oldPlatform.isEmpty() ||
                oldPlatformVersion.isEmpty() ||
                oldHardwareManufacturer.isEmpty() ||
                oldHardwareModel.isEmpty() ||
                oldFramework.isEmpty() ||
                oldFrameworkVersion.isEmpty() ||
                !oldAppName.get().equals(appName) ||
                !oldAppVersion.get().equals(appVersion) ||
                !oldPlatform.get().equals("Android") ||
                !oldPlatformVersion.get().equals(osVersion) ||
                !oldHardwareManufacturer.get().equals(hardwareManufacturer) ||
                !oldHardwareModel.get().equals(hardwareModel) ||
                oldPlotVersion.isEmpty() ||
                !oldPlotVersion.get().equals("3.17.5") ||
                !lastFilterKey.equals(oldPublicToken) ||
                !oldFramework.get().equals(framework) ||
                !oldFrameworkVersion.get().equals(frameworkVersion) ||
                !oldPlayServicesVersion.equals(googlePlayVersion) ||
                hasNotificationFilter.isEmpty() ||
                hasNotificationFilter.get() != hasFilter ||
                hasCustomNotificationHandler.isEmpty() ||
                hasCustomNotificationHandler.get() != hasNotificationHandler ||
                hasCustomGeotriggerHandler.isEmpty() ||
                hasCustomGeotriggerHandler.get() != hasPushReceiver ||
                hasFeedbackService.isEmpty() ||
                hasFeedbackService.get() != feedbackServiceDefined) {

            // Resyncs with the stored key, so a changed public token triggers one event, not one
            // per call.
            lastFilterKey = oldPublicToken;

            // Only an initial capacity hint; the map grows if more entries are put.
            final int EXPECTED_COUNT = 14;
            HashMap<String, String> properties = new HashMap<>(EXPECTED_COUNT);
            properties.put("app_name", appName);
            properties.put("app_version", appVersion);
            properties.put("platform", "Android");
            properties.put("platform_version", osVersion);
            properties.put("framework", framework);
            properties.put("framework_version", frameworkVersion);
            properties.put("plot_version", "3.17.5");
            properties.put("hardware_manufacturer", hardwareManufacturer);
            properties.put("hardware_model", hardwareModel);
            properties.put("has_notification_filter", yesNo(hasFilter));
            properties.put("has_custom_notification_handler", yesNo(hasNotificationHandler));
            properties.put("has_custom_geotrigger_handler", yesNo(hasPushReceiver));
            // An empty play services version is sent as the literal "()", otherwise as its decimal
            // string.
            properties.put("google_play_services_version",
                    googlePlayVersion.isEmpty() ? "()" : "" + googlePlayVersion.get());
            properties.put("combined_monitoring", yesNo(useAwareness));
            properties.put("has_event_filter",
                    yesNo(feedbackServiceDefined));

            // The event is logged before the new values are stored; the public token itself is not
            // written here, only lastFilterKey is resynced.
            analytics.logEvent("phone_state", clock.getDate(), properties);

            prefs.setAppName(appName);
            prefs.setAppVersion(appVersion);
            prefs.storePlatform();
            prefs.setPlatformVersion(osVersion);
            prefs.setFramework(framework);
            prefs.setFrameworkVersion(frameworkVersion);
            prefs.setHardwareManufacturer(hardwareManufacturer);
            prefs.setHardwareModel(hardwareModel);
            prefs.storePlotVersion();
            prefs.setHasNotificationFilter(hasFilter);
            prefs.setHasEventFilter(feedbackServiceDefined);
            prefs.setHasCustomNotificationHandler(hasNotificationHandler);
            prefs.setHasCustomGeotriggerHandler(hasPushReceiver);
            prefs.setPlayServicesVersion(googlePlayVersion);
        }

        // A listener is added on every call, not only when the event was sent.
        locationSource.addListener(this::reportLocationChange);
    }

    /**
     * The event is sent only when no permission name is stored or the name differs. An accuracy
     * change with the same permission sends nothing and leaves the stored accuracy unchanged.
     */
    private void reportLocationChange(IntPair tuple) {
        Option<String> oldPermission = prefs.getLocationServicesEnabled();
        Option<String> oldAccuracy = prefs.getLocationAccuracy();

        // Integer codes from the pair are turned into names: first is the permission, second is
        // the accuracy.
        String currentLocationPermission = PermissionNames.locationPermissionName(tuple.first);
        String accuracy = AccuracyNames.accuracyName(tuple.second);

        if (oldPermission.isEmpty() || !oldPermission.get().equals(currentLocationPermission)) {
            HashMap<String, String> properties = new HashMap<>(4);
            properties.put("current", currentLocationPermission);
            // Unset previous values are sent as "unknown".
            properties.put("previous", oldPermission.isEmpty() ? "unknown" : oldPermission.get());
            properties.put("current_accuracy", accuracy);
            properties.put("previous_accuracy", oldAccuracy.isEmpty() ? "unknown" : oldAccuracy.get());

            analytics.logEvent("phone_state", clock.getDate(), properties);

            prefs.setLocationServicesEnabled(currentLocationPermission);
            prefs.setLocationAccuracy(accuracy);
        }
    }

    /**
     * Formats booleans as the "yes" and "no" strings used in the event properties.
     */
    public final String yesNo(boolean value) {
        return value ? "yes" : "no";
    }
}
