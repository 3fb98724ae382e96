/*
 * Holds the SDK settings, built either from a public token alone or from a parsed JSON object. The
 * JSON constructor reads each key with an opt call whose fallback is the field's initial value, so
 * absent keys keep the defaults, and it rejects input without a publicToken. The fields are
 * private with getters only, so an instance does not change after construction. clone gives a
 * shallow copy, and Serializable lets the object travel as an intent extra.
 */
package com.calravik.retail.android;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The app's configuration of the SDK, read from assets/plotconfig.json or built in code. It is
 * passed to addons and config hooks as a Serializable extra.
 */
public class PlotConfiguration implements Serializable, Cloneable {
    /**
     * Serialized copies only deserialize while this id matches, so changing it breaks reading
     * forms that were written earlier.
     */
    private static final long serialVersionUID = 1L;

    private String publicToken;
    /**
     * This is the only setting that defaults to true. The other booleans start false and the
     * free-text strings start null.
     */
    private boolean enableOnFirstRun = true;
    private boolean debug;
    private boolean addMainActivityToBackStack;
    private boolean enableCombinedMonitoring;
    /**
     * The default is the string value of StickyNotificationValue.NEVER, not the enum constant
     * itself.
     */
    private String showOnGoingNotification = StickyNotificationValue.NEVER.getValue();
    private String onGoingNotificationText;
    private boolean privateMode;
    private boolean altBeaconMonitoringEnabled;
    private String altBeaconMonitoringLayout;
    private boolean emulatorTesting;
    private boolean usingFallback;
    private boolean beaconScanningForegroundServiceEnabled;

    public PlotConfiguration(String publicToken) {
        this.publicToken = publicToken;
    }

    /**
     * Reads the keys of plotconfig.json. Absent keys keep their defaults; publicToken is required.
     */
    public PlotConfiguration(JSONObject json) {
        // The fallback of null leaves publicToken null when the key is absent; the check at the
        // end of the constructor then rejects it.
        this.publicToken = json.optString("publicToken", null);
        // Field initialisers run before the constructor body, so each fallback is the field's
        // default. Example: with no "enableOnFirstRun" key, optBoolean returns the current value,
        // true.
        this.enableOnFirstRun = json.optBoolean("enableOnFirstRun", enableOnFirstRun);
        this.debug = json.optBoolean("debug", debug);
        this.addMainActivityToBackStack = json.optBoolean("addMainActivityToBackStack", addMainActivityToBackStack);
        this.enableCombinedMonitoring = json.optBoolean("enableCombinedMonitoring", enableCombinedMonitoring);
        this.showOnGoingNotification = json.optString("showOnGoingNotification", showOnGoingNotification);
        this.onGoingNotificationText = json.optString("onGoingNotificationText", null);
        this.privateMode = json.optBoolean("privateMode", privateMode);
        // Two JSON keys differ from the field names: "enableAltBeaconMonitoring" here, and
        // "enableBeaconScanningForegroundService" further down.
        this.altBeaconMonitoringEnabled = json.optBoolean("enableAltBeaconMonitoring", altBeaconMonitoringEnabled);
        this.altBeaconMonitoringLayout = json.optString("altBeaconMonitoringLayout", null);
        this.emulatorTesting = json.optBoolean("emulatorTesting", emulatorTesting);
        this.usingFallback = json.optBoolean("usingFallback", usingFallback);
        this.beaconScanningForegroundServiceEnabled = json.optBoolean("enableBeaconScanningForegroundService", beaconScanningForegroundServiceEnabled);
        // The token is checked only after every key has been read, so any JSON without a token
        // fails here with IllegalArgumentException.
        if (publicToken == null) {
            throw new IllegalArgumentException("plotconfig.json has no publicToken");
        }
    }

    /** A copy, or null when it cannot be copied. */
    @Override
    public PlotConfiguration clone() {
        try {
            // Object.clone copies the fields one by one. All fields are primitives or Strings, so
            // the copy shares only immutable values.
            return (PlotConfiguration) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public String getPublicToken() {
        return publicToken;
    }

    public boolean getEnableOnFirstRun() {
        return enableOnFirstRun;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isAddMainActivityToBackStack() {
        return addMainActivityToBackStack;
    }

    public boolean isEnableCombinedMonitoring() {
        return enableCombinedMonitoring;
    }

    public String getShowOnGoingNotification() {
        return showOnGoingNotification;
    }

    public String getOnGoingNotificationText() {
        return onGoingNotificationText;
    }

    public boolean isPrivateMode() {
        return privateMode;
    }

    public boolean isAltBeaconMonitoringEnabled() {
        return altBeaconMonitoringEnabled;
    }

    public String getAltBeaconMonitoringLayout() {
        return altBeaconMonitoringLayout;
    }

    public boolean isEmulatorTesting() {
        return emulatorTesting;
    }

    /** True to skip Google Play services and use the fallback location providers. */
    public boolean usingFallback() {
        return usingFallback;
    }

    /** True to run AltBeacon scanning from a foreground service, with the sticky notification text and small icon. */
    public boolean isBeaconScanningForegroundServiceEnabled() {
        return beaconScanningForegroundServiceEnabled;
    }
}
