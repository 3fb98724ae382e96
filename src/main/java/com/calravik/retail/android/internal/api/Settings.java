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
 * with getLocationTracking; getTags and getHeaders return collections instead.
 */
public interface Settings {

    void clearAll();

    void resetCache();

    Option<Date> getLastSyncDate();

    void clearFlags();

    Option<GeoPointWithAccuracy> getLastGeofence();



    public Option<Integer> getStoredVersion();

    Option<String> getDeviceToken();

    void resetOnboarding();



    Option<Boolean> getLocationEnabled();

    Option<Boolean> getBluetoothEnabled();

    void markMigrated();

    Option<GeoPoint> getLastEvent();

    Option<String> getSecret();


    Option<Boolean> getTrackingEnabled();

    /**
     * Returns an Option; setRetryCount below also takes an Option, so it accepts the same absent
     * form.
     */
    Option<Integer> getRetryCount();


    /**
     * Returns the Set directly rather than wrapped in an Option.
     */
    Set<String> getTags();

    Option<Boolean> getDebugMode();

    Option<GeoPointWithAccuracy> getLastRegion();

    void clearRegions();

    Option<Integer> getBatchSize();

    Option<String> getBaseUrl();

    /**
     * Timestamps are kept per RegionType; read with the same key that setTimestamp used.
     */
    Option<Date> getTimestamp(RegionType regionType);

    void setBatchSize(int batchSize);

    /**
     * Takes a long, while setLastSyncDate takes a Date.
     */
    void setLastSyncTime(long lastSyncDate);

    void setLastEvent(GeoPoint lastEvent);

    void setLastRegion(GeoPointWithAccuracy lastPosition);

    void setTimestamp(RegionType regionType, Date date);

    /**
     * Takes an Option, unlike most setters, so an absent value can be passed.
     */
    void setRetryCount(Option<Integer> retryCount);

    /**
     * Takes a boxed Boolean, unlike the primitive boolean setters here, so null is accepted by the
     * signature.
     */
    void setTrackingEnabled(Boolean z);

    void setUserId(String userId);

    void setPreference(String str, String str2);

    void setLastSyncDate(Date date);

    void setTags(Set<String> tags);


    Option<String> getEndpointUrl();

    /**
     * LogExporter reports this as combined_monitoring and treats an empty value as false.
     */
    Option<Boolean> getLocationTracking();

    void setStoredVersion(int storedVersionNumber);

    void setLastFetchTime(long lastFetchTime);

    void setCurrentRegion(GeoPointWithAccuracy currentPosition);

    /**
     * Takes an Option, like setRetryCount and setNotificationsEnabled.
     */
    void setVersionCode(Option<Integer> versionCode);

    void setDeviceToken(String deviceToken);

    void setHeader(String key, String value);

    void setLastUpdateDate(Date lastUpdateDate);

    void setExcludedTags(Set<String> excludedTags);

    void setLocationEnabled(boolean locationEnabled);

    Map<String, String> getHeaders();

    Option<Date> getNextSyncDate();

    void setInstallCount(int installCount);

    void setLastLocationTime(long lastLocationDate);

    /**
     * Takes an Option, so the stored value can be passed as absent.
     */
    void setNotificationsEnabled(Option<Boolean> notificationEnabled);

    void setAppKey(String appKey);


    void setBluetoothEnabled(boolean bluetoothEnabled);

    Option<Boolean> getAutoStart();

    Option<Boolean> getAutoStartEnabled();

    void setPingInterval(int pingInterval);

    void setInstallId(String installId);

    void setBluetoothScan(boolean bluetoothScan);

    Option<Date> getLastLocationDate();

    Option<Integer> getPingInterval();

    void setGeofenceLimit(int geofenceLimit);

    void setEndpoint(String endpoint);

    void setSilentMode(boolean silentMode);

    void clearGeofences();

    Option<Boolean> getSilentMode();

    void setRegionLimit(int regionLimit);

    void setSecretKey(String str);

    void setAutoStart(boolean autoStart);

    Option<Long> getLastFetchTime();

    Option<String> getHostName();

    void setHostName(String hostName);

    void setConsentGiven(boolean consent);

    Option<Integer> getGeofenceLimit();


    void setAppVersion(String appVersion);

    void setMigrated(boolean migrated);

    Option<Long> getLastUpdateTime();

    Option<Integer> getRegionLimit();

    void setCountry(String country);

    void setOptedOut(boolean isOptedOut);

    Option<String> getCountry();

    Option<Boolean> getOptedOut();

    void setDefaultActivity(String str);

    void setAnalyticsEnabled(boolean isEnabled);

    void clearStoredData();


    void setCarrier(String carrierName);

    void setTestMode(boolean testMode);

    void clearTimestamps();

    Option<Boolean> getTestMode();

    void setTimeZone(String str);

    void setPushEnabled(boolean pushEnabled);

    Option<String> getDefaultActivity();


    void setDeviceModel(String deviceModelName);


    Option<Boolean> getPushEnabled();

    void setOsVersion(String str);

    void setCrashReportingEnabled(boolean isEnabled);

    Option<String> getOsVersion();

    void setManufacturer(String manufacturerName);

    void setSmsEnabled(boolean enabled);

    Option<Boolean> getSmsEnabled();

    void setStoredToken(String token);

    Option<String> getStoredToken();

    void setLabel(String serviceLabel);





    Option<Long> getInstallTime();

    void clearPreferences();


    Option<Integer> getSessionCount();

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

    Option<String> getLocationPermission();

    Option<String> getLocationAccuracy();

    void setLastQuickSyncDate(Date date);

    void setLocationTrackingValue(boolean locationTrackingValue);

    void setLocationPermission(boolean locationPermission);
}
