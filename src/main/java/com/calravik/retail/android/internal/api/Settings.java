/*
 * Declares get, set and clear operations over the named values the SDK keeps, from notification
 * and beacon options to device and app details and the times of past updates. Setters mostly take
 * plain values while the matching getters return Options, so a writer passes a bare value and a
 * reader unwraps an Option. Several values also have a separate clear method. A few entries take a
 * key: timestamps take a RegionType, and headers and preferences take a string.
 */
package com.calravik.retail.android.internal.api;

import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.util.Option;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Most getters return an Option that may be empty, so callers pick a default, as LogExporter does
 * with getUseAwareness; getBeaconUuids and getHeaders return collections instead.
 */
public interface Settings {

    void clearAll();

    /**
     * Pairs with setLastMatchTimestamp(long) and getLastMatchTimestamp, which returns
     * Option<Long>; clearing is a separate call because the primitive setter cannot express
     * absence.
     */
    void clearLastMatchTimestamp();

    Option<Date> getLastQuickDataUpdate();

    /**
     * Takes no value, unlike the other setters, so the implementation decides what to store;
     * getPlatform reads it back as Option<String>.
     */
    void storePlatform();

    Option<GeoPointWithAccuracy> getTestLocation();



    /**
     * Read as Option<Integer> but written through setMaxGeofencesMonitored(int), so the setter
     * cannot store an empty value.
     */
    public Option<Integer> getMaxGeofencesMonitored();

    Option<String> getAdvertiserId();

    void resetOnboarding();



    Option<Boolean> getPrivateMode();

    Option<Boolean> getNotificationsForceUpdate();

    void clearBeaconNotificationVersion();

    Option<GeoPoint> getNotificationsLocation();

    Option<String> getStickyNotificationText();


    Option<Boolean> getMatchRunFailedDueToLocation();

    /**
     * Returns an Option; setSuspendInterval below also takes an Option, so it accepts the same absent
     * form.
     */
    Option<Integer> getNotificationsMinimumUpdateInterval();


    /**
     * Returns a Set directly rather than an Option, so callers test for emptiness instead of
     * unwrapping; setBeaconUuids and addBeaconUuids both take a Set.
     */
    Set<String> getBeaconUuids();

    Option<Boolean> getServiceEnabled();

    Option<GeoPointWithAccuracy> getLastLocationAcquired();

    void clearRegions();

    Option<Integer> getNotificationsDistanceTrigger();

    Option<String> getBaseUrl();

    /**
     * Keyed by RegionType: each region type has its own optional Date, written through
     * setTimestamp with the same key.
     */
    Option<Date> getTimestamp(RegionType regionType);

    void setSmallIcon(int smallIcon);

    /**
     * Takes a long, while setLastFullDataUpdate takes a Date.
     */
    void setLocationTimestamp(long locationTimestamp);

    void setNotificationsLocation(GeoPoint notificationsLocation);

    void setTestLocation(GeoPointWithAccuracy testLocation);

    void setTimestamp(RegionType regionType, Date date);

    void setSuspendInterval(Option<Integer> suspendInterval);

    /**
     * Takes a boxed Boolean while setServiceEnabled takes a primitive boolean, so only this setter
     * can be handed null.
     */
    void setBackgroundLocationEnabled(Boolean backgroundLocationEnabled);

    void setPublicToken(String publicToken);

    void setPreference(String str, String str2);

    void setLastFullDataUpdate(Date lastFullDataUpdate);

    void setBeaconUuids(Set<String> beaconUuids);


    Option<String> getNotificationChannelName();

    Option<Boolean> getUseAwareness();

    void setNotificationsDistanceTrigger(int notificationsDistanceTrigger);

    void setNotificationsTimestamp(long notificationsTimestamp);

    void setLastLocationAcquired(GeoPointWithAccuracy lastLocationAcquired);

    /**
     * Takes an Option, like setSuspendInterval and setStoreEvents.
     */
    void setPlayServicesVersion(Option<Integer> playServicesVersion);

    void setAdvertiserId(String advertiserId);

    /**
     * Stores one key and value per call; getHeaders returns them together as a Map, which holds
     * one value per key.
     */
    void setHeader(String key, String value);

    void setLastHeartbeatDate(Date lastHeartbeatDate);

    void addBeaconUuids(Set<String> beaconUuids);

    void setServiceEnabled(boolean serviceEnabled);

    Map<String, String> getHeaders();

    Option<Date> getLastHeartbeatDate();

    void setNotificationFailureCount(int notificationFailureCount);

    void setLastMatchTimestamp(long lastMatchTimestamp);

    void setStoreEvents(Option<Boolean> storeEvents);

    /**
     * Takes a String, and getLocationServicesEnabled returns Option<String>, so this value is kept
     * as text rather than as a boolean.
     */
    void setLocationServicesEnabled(String locationServicesEnabled);


    void setAdvertiserOptOut(boolean advertiserOptOut);

    Option<Boolean> getStoreEvents();

    Option<Boolean> getBackgroundLocationEnabled();

    void setAccentColor(int accentColor);

    void setHardwareManufacturer(String hardwareManufacturer);

    void setHasNotificationFilter(boolean hasNotificationFilter);

    Option<Date> getLastFullDataUpdate();

    Option<Integer> getNotificationFailureCount();

    void setMaxGeofencesMonitored(int maxGeofencesMonitored);

    void setDeviceId(String deviceId);

    void setAltBeaconMonitoringEnabled(boolean altBeaconMonitoringEnabled);

    /**
     * Returns this value to the empty state; setNotificationsMinimumUpdateInterval takes a
     * primitive int and so cannot do that itself.
     */
    void clearNotificationsMinimumUpdateInterval();

    Option<Boolean> getDebugEnabled();

    void setNotificationsMinimumUpdateInterval(int notificationsMinimumUpdateInterval);

    void setStickyNotificationText(String stickyNotificationText);

    void setAddMainActivityToBackStack(boolean addMainActivityToBackStack);

    /**
     * Read as Option<Long> and reset by clearBeaconNotificationVersion.
     */
    Option<Long> getBeaconNotificationVersion();

    Option<String> getDeviceId();

    void setAppVersion(String appVersion);

    void setHasCustomNotificationHandler(boolean hasCustomNotificationHandler);

    Option<Integer> getAccentColor();


    void setShowStickyNotification(String showStickyNotification);

    void setPrivateMode(boolean privateMode);

    Option<Long> getLastMatchTimestamp();

    Option<Integer> getSmallIcon();

    void setPlatformVersion(String platformVersion);

    void setHasCustomGeotriggerHandler(boolean hasCustomGeotriggerHandler);

    Option<String> getShowStickyNotification();

    Option<Boolean> getAdvertiserOptOut();

    void setDefaultActivity(String defaultActivity);

    void setNotificationsForceUpdate(boolean notificationsForceUpdate);

    void clearLocationTimestamp();


    void setNotificationChannelName(String notificationChannelName);

    void setUseAwareness(boolean useAwareness);

    /**
     * Resets the value read by getNotificationsTimestamp; setNotificationsTimestamp takes a long,
     * so the setter alone cannot empty it.
     */
    void clearNotificationsTimestamp();

    Option<Boolean> getEmulatorTesting();

    void setFramework(String framework);

    void setHasEventFilter(boolean hasEventFilter);

    Option<String> getDefaultActivity();


    void setLocationAccuracy(String locationAccuracy);


    Option<Boolean> getMatchRunFailedDueToLocationPermission();

    void setFrameworkVersion(String frameworkVersion);

    void setDebugEnabled(boolean debugEnabled);

    Option<String> getBeaconMonitoringLayout();

    void setAppName(String appName);

    void setEmulatorTesting(boolean emulatorTesting);

    Option<Boolean> getAddMainActivityToBackStack();

    void setHardwareModel(String hardwareModel);

    Option<String> getPublicToken();

    void setBeaconMonitoringLayout(String beaconMonitoringLayout);





    Option<Long> getNotificationsTimestamp();

    /**
     * Like storePlatform, takes no value; getPlotVersion reads the stored result as
     * Option<String>.
     */
    void storePlotVersion();


    Option<Integer> getSuspendInterval();

    Option<String> getAppName();

    Option<String> getAppVersion();

    Option<String> getPlatform();

    Option<String> getPlatformVersion();

    Option<String> getFramework();

    Option<String> getFrameworkVersion();

    Option<String> getHardwareManufacturer();

    Option<String> getHardwareModel();

    Option<String> getPlotVersion();

    Option<Integer> getPlayServicesVersion();

    Option<Boolean> getHasNotificationFilter();

    Option<Boolean> getHasCustomNotificationHandler();

    Option<Boolean> getHasCustomGeotriggerHandler();

    Option<Boolean> getHasEventFilter();

    Option<String> getLocationServicesEnabled();

    Option<String> getLocationAccuracy();

    void setLastQuickDataUpdate(Date lastQuickDataUpdate);

    void setMatchRunFailedDueToLocation(boolean matchRunFailedDueToLocation);

    void setMatchRunFailedDueToLocationPermission(boolean matchRunFailedDueToLocationPermission);
}
