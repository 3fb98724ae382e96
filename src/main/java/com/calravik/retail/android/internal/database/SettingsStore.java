/*
 * Stores the app's configuration in two SQLite tables reached through the DatabaseHelper: a
 * key/value "settings" table for typed settings, and a "properties" table of name/value pairs
 * flagged as server side or not. Every typed value is written as text by the set*Setting helpers
 * at the end of the class and parsed back by the matching get*Setting helper, which returns None
 * when no row exists for the key. Dates pass through the shared dateFormat field in both
 * directions, so writes and reads must use the same pattern. A static migration copies a fixed
 * list of legacy SharedPreferences entries into the table, wipes the file, then replays the
 * service flag so the sender is told about it.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.helpers.DateFormats;
import com.calravik.retail.android.internal.api.Sender;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.platform.ServiceController;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class SettingsStore implements Settings
{
    /**
     * Every read and write asks this helper for the SQLiteDatabase at the moment of the call; no
     * handle is kept in the store.
     */
    public final DatabaseHelper database;
    /**
     * Used in this class only by setServiceEnabled.
     */
    public final Sender sender;
    /**
     * The pattern has only second precision, so the milliseconds of a Date are dropped on write,
     * and the value read back is earlier than the one stored unless its millisecond part was zero.
     * The field is public and mutable. If it is replaced, rows written with the old pattern fail
     * to parse and getDateSetting returns None for them.
     */
    public SimpleDateFormat dateFormat = DateFormats.formatWith("HH:mm:ss MMM d yyyy");

    public SettingsStore(DatabaseHelper database, Sender sender, Context context)
    {
        this.database = database;
        this.sender = sender;
        // The migration is registered as soon as the store is built, and the store passes itself
        // and the context to it.
        database.addMigration(new SettingsSchema(this, context));
    }

    @Override
    public Option<String> getAdvertiserId()
    {
        return getStringSetting("PLOT_ADVERTISER_ID");
    }

    public static void migrateFromSharedPreferences(SettingsStore store, Context context, String fileName) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_MULTI_PROCESS);

        // Each legacy key is copied only when it is present, so a missing entry leaves the table
        // untouched instead of writing a default such as 0 or false. Strings go through putSetting
        // as they are, while the timestamps and the emulator flag go through the long and boolean
        // writers. That way they end up in the same text form the typed getters parse.
        if (preferences.contains("PLOT_DEVICE_ID")) store.putSetting("PLOT_DEVICE_ID", preferences.getString("PLOT_DEVICE_ID", null));
        if (preferences.contains("PLOT_PUBLIC_KEY")) store.putSetting("PLOT_PUBLIC_KEY", preferences.getString("PLOT_PUBLIC_KEY", null));
        if (preferences.contains("PLOT_NOTIFICATIONS_TIMESTAMP")) store.setLongSetting("PLOT_NOTIFICATIONS_TIMESTAMP", preferences.getLong("PLOT_NOTIFICATIONS_TIMESTAMP", 0L));
        if (preferences.contains("PLOT_LOCATION_TIMESTAMP")) store.setLongSetting("PLOT_LOCATION_TIMESTAMP", preferences.getLong("PLOT_LOCATION_TIMESTAMP", 0L));

        if (preferences.contains("PLOT_APP_NAME")) store.putSetting("PLOT_APP_NAME", preferences.getString("PLOT_APP_NAME", null));
        if (preferences.contains("PLOT_APP_VERSION")) store.putSetting("PLOT_APP_VERSION", preferences.getString("PLOT_APP_VERSION", null));
        if (preferences.contains("PLOT_PLATFORM")) store.putSetting("PLOT_PLATFORM", preferences.getString("PLOT_PLATFORM", null));
        if (preferences.contains("PLOT_PLATFORM_VERSION")) store.putSetting("PLOT_PLATFORM_VERSION", preferences.getString("PLOT_PLATFORM_VERSION", null));
        if (preferences.contains("PLOT_HARDWARE_MANUFACTURER")) store.putSetting("PLOT_HARDWARE_MANUFACTURER", preferences.getString("PLOT_HARDWARE_MANUFACTURER", null));
        if (preferences.contains("PLOT_HARDWARE_MODEL")) store.putSetting("PLOT_HARDWARE_MODEL", preferences.getString("PLOT_HARDWARE_MODEL", null));
        if (preferences.contains("PLOT_PLOT_VERSION")) store.putSetting("PLOT_PLOT_VERSION", preferences.getString("PLOT_PLOT_VERSION", null));

        if (preferences.contains("PLOT_LAST_MATCH_TIMESTAMP")) store.setLongSetting("PLOT_LAST_MATCH_TIMESTAMP", preferences.getLong("PLOT_LAST_MATCH_TIMESTAMP", 0L));
        if (preferences.contains("PLOT_EMULATOR_TESTING")) store.setBooleanSetting("PLOT_EMULATOR_TESTING", preferences.getBoolean("PLOT_EMULATOR_TESTING", false));

        // The service flag is read before the editor clears the file. Once clear and apply have
        // run, the in-memory preferences no longer hold it, and a later read would always give the
        // default false.
        boolean serviceEnabledExists = preferences.contains("PLOT_SERVICE_ENABLED");
        final boolean serviceEnabled = preferences.getBoolean("PLOT_SERVICE_ENABLED", false);

        // Clear the old settings
        SharedPreferences.Editor editor = preferences.edit();
        // clear drops every entry in the file, including keys not copied above. apply writes to
        // disk in the background, but the in-memory copy is already empty when it returns.
        editor.clear();
        editor.apply();

        // Store the service state again and notify the sender about it
        if (serviceEnabledExists) {
            // Going through setServiceEnabled rather than setBooleanSetting both writes the row
            // and passes the value to the sender. When the legacy file never held the flag,
            // nothing is written and the sender is not called.
            store.setServiceEnabled(serviceEnabled);
        }
    }

    @Override
    public void clearLocationTimestamp()
    {
        // Removing the row, rather than writing 0, makes the matching getter report None.
        removeSetting("PLOT_LOCATION_TIMESTAMP");
    }

    @Override
    public void clearAll()
    {
        // Only the device id, app name and app version rows are removed; every other setting and
        // all properties rows remain.
        removeSetting("PLOT_DEVICE_ID");
        removeSetting("PLOT_APP_NAME");
        removeSetting("PLOT_APP_VERSION");
    }

    @Override
    public void clearNotificationsTimestamp()
    {
        removeSetting("PLOT_NOTIFICATIONS_TIMESTAMP");
    }

    @Override
    public void clearNotificationsMinimumUpdateInterval()
    {
        removeSetting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL");
    }

    @Override
    public void setDeviceId(String deviceId)
    {
        // A null id is stored as SQL NULL rather than removing the row, so getDeviceId then
        // returns Some(null), not None. Compare setNotificationChannelName, which removes the row
        // instead.
        putSetting("PLOT_DEVICE_ID", deviceId);
    }

    @Override
    public Option<String> getDeviceId()
    {
        return getStringSetting("PLOT_DEVICE_ID");
    }

    @Override
    public void setPublicToken(String publicToken)
    {
        putSetting("PLOT_PUBLIC_KEY", publicToken);
    }

    @Override
    public Option<String> getPublicToken()
    {
        return getStringSetting("PLOT_PUBLIC_KEY");
    }

    @Override
    public void setNotificationsTimestamp(long notificationsTimestamp)
    {
        // Written as decimal text through setLongSetting and read back exactly by
        // getNotificationsTimestamp.
        setLongSetting("PLOT_NOTIFICATIONS_TIMESTAMP", notificationsTimestamp);
    }

    @Override
    public Option<Long> getNotificationsTimestamp()
    {
        return getLongSetting("PLOT_NOTIFICATIONS_TIMESTAMP");
    }

    @Override
    public void setLocationTimestamp(long locationTimestamp)
    {
        setLongSetting("PLOT_LOCATION_TIMESTAMP", locationTimestamp);
    }

    @Override
    public void setAppName(String appName)
    {
        putSetting("PLOT_APP_NAME", appName);
    }

    @Override
    public void setAppVersion(String appVersion)
    {
        putSetting("PLOT_APP_VERSION", appVersion);
    }

    @Override
    public void setPlatformVersion(String platformVersion)
    {
        putSetting("PLOT_PLATFORM_VERSION", platformVersion);
    }

    @Override
    public Option<String> getAppName()
    {
        return getStringSetting("PLOT_APP_NAME");
    }

    @Override
    public void setHardwareManufacturer(String hardwareManufacturer)
    {
        putSetting("PLOT_HARDWARE_MANUFACTURER", hardwareManufacturer);
    }

    @Override
    public void setNotificationChannelName(String notificationChannelName)
    {
        // A null notificationChannelName removes the row rather than storing NULL, so the getter returns None
        // instead of Some(null).
        if (notificationChannelName == null) {
            removeSetting("PLOT_NOTIFICATION_CHANNEL_NAME");
            return;
        }

        putSetting("PLOT_NOTIFICATION_CHANNEL_NAME", notificationChannelName);
    }

    @Override
    public void setHardwareModel(String hardwareModel)
    {
        putSetting("PLOT_HARDWARE_MODEL", hardwareModel);
    }

    @Override
    public void setFrameworkVersion(String frameworkVersion)
    {
        putSetting("PLOT_FRAMEWORK_VERSION", frameworkVersion);
    }

    @Override
    public void setDefaultActivity(String defaultActivity)
    {
        putSetting("PLOT_DEFAULT_ACTIVITY", defaultActivity);
    }

    @Override
    public void setFramework(String framework)
    {
        putSetting("PLOT_FRAMEWORK", framework);
    }

    @Override
    public void storePlotVersion()
    {
        // The value is a literal in this method, not a parameter. Each call overwrites whatever is
        // stored, including a value copied by the migration.
        putSetting("PLOT_PLOT_VERSION", "3.17.5");
    }

    @Override
    public Option<Long> getLastMatchTimestamp() {
        return getLongSetting("PLOT_LAST_MATCH_TIMESTAMP");
    }

    @Override
    public void setLastMatchTimestamp(long lastMatchTimestamp) {
        setLongSetting("PLOT_LAST_MATCH_TIMESTAMP", lastMatchTimestamp);
    }

    @Override
    public Option<Long> getBeaconNotificationVersion() {
        return getLongSetting("PLOT_BEACON_NOTIFICATION_VERSION");
    }

    @Override
    public Option<String> getFramework() {
        return getStringSetting("PLOT_FRAMEWORK");
    }

    @Override
    public Option<String> getPlotVersion() {
        return getStringSetting("PLOT_PLOT_VERSION");
    }

    @Override
    public Option<String> getPlatformVersion() {
        return getStringSetting("PLOT_PLATFORM_VERSION");
    }

    @Override
    public Option<Integer> getPlayServicesVersion() {
        return getIntSetting("PLOT_GOOGLE_PLAY_SERVICES_VERSION");
    }

    @Override
    public Option<Integer> getMaxGeofencesMonitored() {
        return getIntSetting("PLOT_MAX_GEOFENCES_MONITORED");
    }

    @Override
    public Option<String> getHardwareModel() {
        return getStringSetting("PLOT_HARDWARE_MODEL");
    }

    @Override
    public Option<String> getHardwareManufacturer() {
        return getStringSetting("PLOT_HARDWARE_MANUFACTURER");
    }

    @Override
    public Option<String> getDefaultActivity() {
        return getStringSetting("PLOT_DEFAULT_ACTIVITY");
    }

    /**
     * Base URL of the client API (PLOT_BASE_URL); EventUploader falls back to its default when unset.
     */
    @Override
    public Option<String> getBaseUrl() {
        return getStringSetting("PLOT_BASE_URL");
    }

    @Override
    public Option<String> getPlatform() {
        return getStringSetting("PLOT_PLATFORM");
    }

    @Override
    public Option<String> getNotificationChannelName() {
        return getStringSetting("PLOT_NOTIFICATION_CHANNEL_NAME");
    }

    @Override
    public Option<Boolean> getHasCustomGeotriggerHandler() {
        return getBooleanSetting("PLOT_CUSTOM_GEOTRIGGER_HANDLER");
    }

    @Override
    public Option<Date> getLastFullDataUpdate()
    {
        // Returns None both when the row is missing and when its text no longer matches
        // dateFormat.
        return getDateSetting("PLOT_LAST_FULL_DATA_UPDATE");
    }

    @Override
    public void setLastHeartbeatDate(Date lastHeartbeatDate)
    {
        setDateSetting("PLOT_LAST_HEARTBEAT_DATE", lastHeartbeatDate);
    }

    @Override
    public Option<Date> getLastHeartbeatDate()
    {
        return getDateSetting("PLOT_LAST_HEARTBEAT_DATE");
    }

    @Override
    public void setLastFullDataUpdate(Date lastFullDataUpdate)
    {
        setDateSetting("PLOT_LAST_FULL_DATA_UPDATE", lastFullDataUpdate);
    }

    @Override
    public Option<Date> getLastQuickDataUpdate()
    {
        return getDateSetting("PLOT_LAST_QUICK_DATA_UPDATE");
    }

    @Override
    public void setLastQuickDataUpdate(Date lastQuickDataUpdate)
    {
        setDateSetting("PLOT_LAST_QUICK_DATA_UPDATE", lastQuickDataUpdate);
    }

    @Override
    public void setDebugEnabled(boolean debugEnabled) {
        setBooleanSetting("PLOT_DEBUG_ENABLED", debugEnabled);
    }

    @Override
    public Option<String> getFrameworkVersion() {
        return getStringSetting("PLOT_FRAMEWORK_VERSION");
    }

    @Override
    public Option<Boolean> getDebugEnabled() {
        return getBooleanSetting("PLOT_DEBUG_ENABLED");
    }

    @Override
    public Option<Boolean> getServiceEnabled() {
        return getBooleanSetting("PLOT_SERVICE_ENABLED");
    }

    @Override
    public Option<Boolean> getEmulatorTesting() {
        return getBooleanSetting("PLOT_EMULATOR_TESTING");
    }

    @Override
    public Option<String> getLocationServicesEnabled() {
        // The raw string stored under the V2 key is returned as written by
        // setLocationServicesEnabled; it is not parsed as a boolean.
        return getStringSetting("PLOT_LOCATION_SERVICES_ENABLED_V2");
    }

    @Override
    public void setAccentColor(int accentColor) {
        setIntSetting("PLOT_ACCENT_COLOR", accentColor);
    }

    @Override
    public void setHasEventFilter(boolean hasEventFilter) {
        setBooleanSetting("PLOT_EVENT_FILTER", hasEventFilter);
    }

    @Override
    public void addBeaconUuids(Set<String> tags) {
        // getBeaconUuids() returns an immutable empty set when nothing is stored, so that case must take
        // the early return instead of calling addAll. Otherwise it gets a fresh HashSet that is
        // safe to modify. New tags are merged into the stored ones; nothing is ever removed here.
        final Set<String> savedTags = getBeaconUuids();
        if (savedTags.isEmpty()) {
            setBeaconUuids(tags);
            return;
        }

        // Add the new tags, and save
        savedTags.addAll(tags);
        setBeaconUuids(savedTags);
    }

    @Override
    public void setNotificationsDistanceTrigger(int notificationsDistanceTrigger) {
        setIntSetting("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER", notificationsDistanceTrigger);
    }

    @Override
    public void setBeaconUuids(Set<String> beaconUuids) {
        // An empty set deletes the row rather than storing "". Splitting "" would give a set
        // holding one empty tag instead of the empty set.
        if (beaconUuids.isEmpty()) {
            removeSetting("PLOT_BEACON_UUIDS");
            return;
        }

        // Ensure tags are saved properly, in CSV format
        StringBuilder builder = new StringBuilder();
        // index counts the tags already written, so a comma follows every tag but the last;
        // {"a","b","c"} gives "a,b,c". The order is the set's iteration order. A tag that contains
        // a comma comes back from getBeaconUuids as several tags, and a null tag throws
        // NullPointerException at toString.
        int index = 0;
        for (String tag : beaconUuids) {
            builder.append(tag.toString());

            if (index < (beaconUuids.size() - 1)) {
                builder.append(",");
            }

            index++;
        }

        putSetting("PLOT_BEACON_UUIDS", builder.toString());
    }

    @Override
    public void setBackgroundLocationEnabled(Boolean backgroundLocationEnabled) {
        // The parameter is a boxed Boolean, so null throws NullPointerException when it is unboxed
        // for setBooleanSetting.
        setBooleanSetting("PLOT_BACKGROUND_LOCATION_ENABLED", backgroundLocationEnabled);
    }

    @Override
    public void setStoreEvents(Option<Boolean> storeEvents) {
        // An empty Option deletes the row, so getStoreEvents returns None. Callers can then tell a
        // flag that was never set apart from one set to false.
        if (storeEvents.isEmpty()) {
            removeSetting("PLOT_STORE_EVENTS");
        } else {
            setBooleanSetting("PLOT_STORE_EVENTS", storeEvents.get());
        }
    }

    @Override
    public void setLastLocationAcquired(GeoPointWithAccuracy lastLocationAcquired) {
        // Stored as "latitude:longitude:accuracy", e.g. "52.1:4.3:15.0". getLastLocationAcquired splits on
        // ':' and expects exactly this order.
        putSetting("PLOT_LAST_LOCATION_ACQUIRED", lastLocationAcquired.latitude + ":" + lastLocationAcquired.longitude + ":" + lastLocationAcquired.accuracy);
    }

    @Override
    public void setPlayServicesVersion(Option<Integer> playServicesVersion)
    {
        // Same pattern as setStoreEvents: None removes the row, and Some(n) stores n as decimal
        // text.
        if (playServicesVersion.isEmpty()) {
            removeSetting("PLOT_GOOGLE_PLAY_SERVICES_VERSION");
        } else {
            setIntSetting("PLOT_GOOGLE_PLAY_SERVICES_VERSION", playServicesVersion.get());
        }
    }

    @Override
    public void setNotificationFailureCount(int notificationFailureCount) {
        setIntSetting("PLOT_NOTIFICATION_FAILURE_COUNT", notificationFailureCount);
    }

    @Override
    public void setMatchRunFailedDueToLocation(boolean matchRunFailedDueToLocation) {
        setBooleanSetting("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION", matchRunFailedDueToLocation);
    }

    @Override
    public void setMatchRunFailedDueToLocationPermission(boolean matchRunFailedDueToLocationPermission) {
        setBooleanSetting("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION_PERMISSION", matchRunFailedDueToLocationPermission);
    }

    @Override
    public void setAddMainActivityToBackStack(boolean addMainActivityToBackStack) {
        setBooleanSetting("PLOT_ADD_MAIN_ACTIVITY_TO_BACK_STACK", addMainActivityToBackStack);
    }

    @Override
    public void setHeader(String header, String value) {
        // Headers go into the properties table with is_server_side = 1, which is the set
        // clearRegions deletes. An empty value removes the header instead of storing it.
        putProperty(header, value, true);
    }

    @Override
    public void setServiceEnabled(boolean serviceEnabled) {
        // The value is stored before the sender is told, so the sender sees the new state if it
        // reads it back. The cast requires the sender to be a ServiceController; any other Sender
        // throws ClassCastException.
        setBooleanSetting("PLOT_SERVICE_ENABLED", serviceEnabled);
        ((ServiceController) sender).setServiceEnabled(serviceEnabled);
    }

    @Override
    public void setAltBeaconMonitoringEnabled(boolean altBeaconMonitoringEnabled) {
        setBooleanSetting("PLOT_ENABLE_ALT_BEACON_MONITORING", altBeaconMonitoringEnabled);
    }

    @Override
    public void setUseAwareness(boolean useAwareness) {
        setBooleanSetting("PLOT_USE_AWARENESS", useAwareness);
    }

    @Override
    public void setSmallIcon(int smallIcon) {
        setIntSetting("PLOT_SMALL_ICON", smallIcon);
    }

    @Override
    public void setAdvertiserOptOut(boolean advertiserOptOut) {
        setBooleanSetting("PLOT_ADVERTISER_OPT_OUT", advertiserOptOut);
    }

    @Override
    public void setStickyNotificationText(String stickyNotificationText) {
        putSetting("PLOT_STICKY_NOTIFICATION_TEXT", stickyNotificationText);
    }

    @Override
    public void setShowStickyNotification(String showStickyNotification) {
        putSetting("PLOT_SHOW_STICKY_NOTIFICATION", showStickyNotification);
    }

    @Override
    public void setNotificationsMinimumUpdateInterval(int notificationsMinimumUpdateInterval) {
        setIntSetting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL", notificationsMinimumUpdateInterval);
    }

    @Override
    public void setHasCustomGeotriggerHandler(boolean hasCustomGeotriggerHandler) {
        setBooleanSetting("PLOT_CUSTOM_GEOTRIGGER_HANDLER", hasCustomGeotriggerHandler);
    }

    @Override
    public void setHasCustomNotificationHandler(boolean hasCustomNotificationHandler) {
        setBooleanSetting("PLOT_CUSTOM_NOTIFICATION_HANDLER", hasCustomNotificationHandler);
    }

    @Override
    public void setPrivateMode(boolean privateMode) {
        setBooleanSetting("PLOT_PRIVATE_MODE", privateMode);
    }

    @Override
    public void setSuspendInterval(Option<Integer> suspendInterval) {
        // None removes the row, so getSuspendInterval returns None rather than a stored number.
        if (suspendInterval.isEmpty()) {
            removeSetting("PLOT_SUSPEND_INTERVAL");
        } else {
            setIntSetting("PLOT_SUSPEND_INTERVAL", suspendInterval.get());
        }
    }

    @Override
    public void setTimestamp(RegionType region, Date timestamp) {
        // Each RegionType gets its own row, keyed by appending its label; a label "L" maps to
        // "PLOT_LAST_MATCH_RUN_REGION_L". Two region types with the same label would share one
        // timestamp.
        setDateSetting("PLOT_LAST_MATCH_RUN_REGION_" + region.label, timestamp);
    }

    @Override
    public void clearLastMatchTimestamp() {
        removeSetting("PLOT_LAST_MATCH_TIMESTAMP");
    }

    @Override
    public Option<String> getStickyNotificationText() {
        return getStringSetting("PLOT_STICKY_NOTIFICATION_TEXT");
    }

    @Override
    public Option<String> getShowStickyNotification() {
        return getStringSetting("PLOT_SHOW_STICKY_NOTIFICATION");
    }

    @Override
    public Option<Integer> getAccentColor() {
        return getIntSetting("PLOT_ACCENT_COLOR");
    }

    @Override
    public Set<String> getBeaconUuids() {
        Option<String> tagString = getStringSetting("PLOT_BEACON_UUIDS");

        // Use comma-separated value format for tags
        if (tagString.isDefined()) {
            // String.split drops trailing empty strings, so "a,b," reads back as {"a","b"}, while
            // "a,,b" yields an empty-string tag. Duplicate tags collapse into one set entry.
            String[] tagArray = tagString.get().split(",");
            Set<String> tags = new HashSet<String>(tagArray.length);

            for (String tag : tagArray) {
                tags.add(tag);
            }

            return tags;
        } else {
            return Collections.emptySet();
        }
    }

    @Override
    public Option<Boolean> getAddMainActivityToBackStack() {
        return getBooleanSetting("PLOT_ADD_MAIN_ACTIVITY_TO_BACK_STACK");
    }

    @Override
    public Option<Boolean> getHasEventFilter() {
        return getBooleanSetting("PLOT_EVENT_FILTER");
    }

    @Override
    public Option<Boolean> getAdvertiserOptOut() {
        return getBooleanSetting("PLOT_ADVERTISER_OPT_OUT");
    }

    @Override
    public Option<Boolean> getMatchRunFailedDueToLocation() {
        return getBooleanSetting("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION");
    }

    @Override
    public Option<Integer> getNotificationsMinimumUpdateInterval() {
        return getIntSetting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL");
    }

    @Override
    public Option<Boolean> getStoreEvents() {
        return getBooleanSetting("PLOT_STORE_EVENTS");
    }

    @Override
    public Option<Boolean> getHasCustomNotificationHandler() {
        return getBooleanSetting("PLOT_CUSTOM_NOTIFICATION_HANDLER");
    }

    @Override
    public Option<Boolean> getNotificationsForceUpdate() {
        return getBooleanSetting("PLOT_NOTIFICATIONS_FORCE_UPDATE");
    }

    @Override
    public Option<Boolean> getUseAwareness() {
        return getBooleanSetting("PLOT_USE_AWARENESS");
    }

    @Override
    public Option<Boolean> getMatchRunFailedDueToLocationPermission() {
        return getBooleanSetting("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION_PERMISSION");
    }

    @Override
    public Option<Boolean> getBackgroundLocationEnabled() {
        return getBooleanSetting("PLOT_BACKGROUND_LOCATION_ENABLED");
    }

    @Override
    public Option<GeoPointWithAccuracy> getTestLocation() {
        // Latitude and longitude are stored through setDoubleSetting, but accuracy is stored as a
        // plain string and parsed here with Float.parseFloat. Malformed accuracy text throws
        // NumberFormatException from this getter.
        Option<Double> latitude = getDoubleSetting("PLOT_TEST_LOCATION_LATITUDE");
        Option<Double> longitude = getDoubleSetting("PLOT_TEST_LOCATION_LONGITUDE");
        Option<String> accuracyString = getStringSetting("PLOT_TEST_LOCATION_ACCURACY");

        Option<Float> accuracy;
        if (accuracyString.isEmpty()) {
            accuracy = None.getInstance();
        } else {
            accuracy = new Some<Float>(Float.parseFloat(accuracyString.get()));
        }

        // A point is returned only when all three rows exist. Any single missing row yields None
        // even if the other two are set.
        if (latitude.isEmpty() || longitude.isEmpty() || accuracy.isEmpty()) {
            return None.getInstance();
        }

        GeoPointWithAccuracy point = new GeoPointWithAccuracy(latitude.get(), longitude.get(), accuracy.get());
        return new Some<GeoPointWithAccuracy>(point);
    }

    @Override
    public Option<Integer> getNotificationFailureCount() {
        return getIntSetting("PLOT_NOTIFICATION_FAILURE_COUNT");
    }

    @Override
    public Option<Integer> getSuspendInterval() {
        return getIntSetting("PLOT_SUSPEND_INTERVAL");
    }

    @Override
    public Option<Integer> getSmallIcon() {
        return getIntSetting("PLOT_SMALL_ICON");
    }

    @Override
    public Option<Boolean> getHasNotificationFilter() {
        return getBooleanSetting("PLOT_NOTIFICATION_FILTER");
    }

    @Override
    public Option<Integer> getNotificationsDistanceTrigger() {
        return getIntSetting("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER");
    }

    @Override
    public Option<Boolean> getPrivateMode() {
        return getBooleanSetting("PLOT_PRIVATE_MODE");
    }

    @Override
    public Option<Date> getTimestamp(RegionType regionType) {
        // Builds the same per-region key as setTimestamp, so each region reads back only its own
        // date.
        return getDateSetting("PLOT_LAST_MATCH_RUN_REGION_" + regionType.label);
    }

    @Override
    public Option<GeoPoint> getNotificationsLocation() {
        Option<Double> latitude = getDoubleSetting("PLOT_NOTIFICATIONS_LOCATION_LATITUDE");
        Option<Double> longitude = getDoubleSetting("PLOT_NOTIFICATIONS_LOCATION_LONGITUDE");

        // Both coordinate rows must exist; if setNotificationsLocation was never called, or one
        // row was removed, the result is None.
        if (latitude.isEmpty() || longitude.isEmpty()) {
            return None.getInstance();
        }

        GeoPoint point = new GeoPoint(latitude.get(), longitude.get());
        return new Some<GeoPoint>(point);
    }

    @Override
    public Option<GeoPointWithAccuracy> getLastLocationAcquired() {
        // A missing row becomes "", which splits into one empty part; Double.valueOf("") then
        // throws and the catch returns None. The catch also covers text with fewer than three
        // parts, such as "1.5:2.5" where data[2] is out of bounds, and unparsable numbers. Any
        // parts after the third are ignored.
        String region = getStringSetting("PLOT_LAST_LOCATION_ACQUIRED").getOrElse("");

        try {
            String[] data = region.split(":");
            GeoPointWithAccuracy point = new GeoPointWithAccuracy(Double.valueOf(data[0]), Double.valueOf(data[1]), Float.valueOf(data[2]));
            return new Some<GeoPointWithAccuracy>(point);
        } catch(Exception e) {
            return None.getInstance();
        }
    }

    @Override
    public Option<String> getAppVersion() {
        return getStringSetting("PLOT_APP_VERSION");
    }

    @Override
    public void setEmulatorTesting(boolean emulatorTesting) {
        setBooleanSetting("PLOT_EMULATOR_TESTING", emulatorTesting);
    }

    @Override
    public void setBeaconMonitoringLayout(String beaconMonitoringLayout) {
        putSetting("PLOT_BEACON_MONITORING_LAYOUT", beaconMonitoringLayout);
    }

    @Override
    public void setNotificationsForceUpdate(boolean notificationsForceUpdate) {
        setBooleanSetting("PLOT_NOTIFICATIONS_FORCE_UPDATE", notificationsForceUpdate);
    }

    @Override
    public void clearBeaconNotificationVersion() {
        removeSetting("PLOT_BEACON_NOTIFICATION_VERSION");
    }

    @Override
    public Option<String> getBeaconMonitoringLayout() {
        return getStringSetting("PLOT_BEACON_MONITORING_LAYOUT");
    }

    @Override
    public Option<String> getLocationAccuracy() {
        return getStringSetting("PLOT_LOCATION_SERVICES_ACCURACY");
    }

    @Override
    public void setPreference(String preference, String value) {
        // Preferences share the properties table with headers but carry is_server_side = 0, so
        // clearRegions keeps them while resetOnboarding removes them.
        putProperty(preference, value, false);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Every properties row is returned, preferences as well as headers, because the
        // is_server_side column is neither selected nor filtered. A NULL value column becomes a
        // null map value.
        Map<String, String> properties = new HashMap<String, String>();
        try (Cursor cursor = database.getDatabase().query("properties",
                                                          new String[]{"property", "value"},
                                                          null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                properties.put(cursor.getString(cursor.getColumnIndex("property")),
                               cursor.getString(cursor.getColumnIndex("value")));
            }
        }

        return properties;
    }

    @Override
    public void setLocationAccuracy(String locationAccuracy) {
        putSetting("PLOT_LOCATION_SERVICES_ACCURACY", locationAccuracy);
    }

    @Override
    public void setHasNotificationFilter(boolean hasNotificationFilter) {
        setBooleanSetting("PLOT_NOTIFICATION_FILTER", hasNotificationFilter);
    }

    @Override
    public void setMaxGeofencesMonitored(int maxGeofencesMonitored) {
        setIntSetting("PLOT_MAX_GEOFENCES_MONITORED", maxGeofencesMonitored);
    }

    @Override
    public void clearRegions() {
        // Deletes only rows written through setHeader, which have is_server_side = 1. Rows from
        // setPreference and the whole settings table stay.
        database.getDatabase().execSQL("DELETE FROM properties where is_server_side = 1");
    }

    @Override
    public void storePlatform() {
        putSetting("PLOT_PLATFORM", "Android");
    }

    @Override
    public void setAdvertiserId(String advertiserId) {
        putSetting("PLOT_ADVERTISER_ID", advertiserId);
    }

    @Override
    public void setNotificationsLocation(GeoPoint notificationsLocation) {
        // The two coordinates are stored as two separate rows, each read back by
        // getNotificationsLocation through getDoubleSetting.
        setDoubleSetting("PLOT_NOTIFICATIONS_LOCATION_LATITUDE", notificationsLocation.latitude);
        setDoubleSetting("PLOT_NOTIFICATIONS_LOCATION_LONGITUDE", notificationsLocation.longitude);
    }

    @Override
    public void setTestLocation(GeoPointWithAccuracy testLocation) {
        setDoubleSetting("PLOT_TEST_LOCATION_LATITUDE", testLocation.latitude);
        setDoubleSetting("PLOT_TEST_LOCATION_LONGITUDE", testLocation.longitude);
        // Accuracy is written with string concatenation rather than setDoubleSetting; for example
        // 15.0f becomes "15.0", which getTestLocation reads back with Float.parseFloat.
        putSetting("PLOT_TEST_LOCATION_ACCURACY", "" + testLocation.accuracy);
    }

    @Override
    public void resetOnboarding() {
        // Empties the properties table only; settings rows such as the device id and public key
        // survive.
        database.getDatabase().delete("properties", null, null);
    }

    @Override
    public void setLocationServicesEnabled(String locationServicesEnabled) {
        putSetting("PLOT_LOCATION_SERVICES_ENABLED_V2", locationServicesEnabled);
    }

    public void putSetting(String key, String value)
    {
        SQLiteDatabase db = database.getDatabase();

        ContentValues settingContent = new ContentValues();
        settingContent.put("key", key);
        settingContent.put("value", value);
        // replace deletes any existing row that conflicts with the new one on a unique or primary
        // key, then inserts. A second write to a key therefore overwrites the first only if the
        // table enforces uniqueness on key; getStringSetting reads the first matching row either
        // way. A null value is stored as SQL NULL.
        db.replace("settings", null, settingContent);
    }

    public void putProperty(String name, String value, boolean isServerSide)
    {
        SQLiteDatabase db = database.getDatabase();
        // Delete if value is empty
        if ("".equals(value)) {
            db.delete("properties", "property = ?", new String[]{name});
        } else {
            ContentValues settingContent = new ContentValues();
            settingContent.put("property", name);
            settingContent.put("value", value);
            // The flag is stored as the integer 1 or 0, which is what the "is_server_side = 1"
            // test in clearRegions compares against.
            settingContent.put("is_server_side", isServerSide ? 1 : 0);
            db.replace("properties", null, settingContent);
        }
    }

    public void removeSetting(String key)
    {
        // Deleting a key that has no row affects nothing, so every clear method can be called
        // whether or not the setting exists.
        database.getDatabase().delete("settings", "key = ?", new String[]{key});
    }

    public Option<Date> getDateSetting(String key) {
        Option<String> dateOption = getStringSetting(key);
        // Text that does not match dateFormat is logged and gives None, the same result as a
        // missing row.
        if (!dateOption.isEmpty()) {
            try {
                return new Some<Date>(dateFormat.parse(dateOption.get()));
            } catch (ParseException e) {
                // Continue and return None.
                e.printStackTrace();
            }
        }
        return None.getInstance();
    }

    public Option<Boolean> getBooleanSetting(String key)
    {
        Option<String> value = getStringSetting(key);

        if (value.isEmpty()) {
            return None.getInstance();
        } else {
            // Only the exact text "true" counts as true. "TRUE", "1" or a stored NULL all read
            // back as Some(false), never as None.
            return new Some<Boolean>("true".equals(value.get()));
        }
    }

    public Option<Double> getDoubleSetting(String key) {
        Option<String> value = getStringSetting(key);

        if (value.isEmpty()) {
            return None.getInstance();
        } else {
            // Parsing is not guarded here or in the int and long versions below, so stored text
            // that is not a valid number throws from the getter instead of returning None.
            return new Some<Double>(Double.parseDouble(value.get()));
        }
    }

    public Option<Integer> getIntSetting(String key)
    {
        Option<String> value = getStringSetting(key);

        if (value.isEmpty()) {
            return None.getInstance();
        } else {
            // For example, "42" gives Some(42). Text outside the int range, such as a large value
            // written by setLongSetting, throws instead of wrapping.
            return new Some<Integer>(Integer.parseInt(value.get()));
        }
    }

    public Option<Long> getLongSetting(String key)
    {
        Option<String> value = getStringSetting(key);

        if (value.isEmpty()) {
            return None.getInstance();
        } else {
            // Timestamps written by setLongSetting round-trip exactly, because both directions use
            // plain decimal text.
            return new Some<Long>(Long.parseLong(value.get()));
        }
    }

    public Option<String> getStringSetting(String key)
    {
        // try-with-resources closes the cursor on both return paths. If several rows match the
        // key, only the first is used.
        try (Cursor c = database.getDatabase().query("settings",
                                                     new String[]{"value"},
                                                     "key = ?",
                                                     new String[]{key},
                                                     null, null, null)) {
            if (c.moveToFirst()) {
                // getString returns null for a NULL column, so a row written with a null value
                // gives Some(null) rather than None, and the typed getters then try to parse it.
                return new Some<String>(c.getString(0));
            } else {
                return None.getInstance();
            }
        }
    }

    public void setBooleanSetting(String key, boolean value) {
        // Writes the literal "true" or "false", the only text getBooleanSetting reads as a
        // definite value.
        putSetting(key, value ? "true" : "false");
    }

    public void setIntSetting(String key, int value) {
        // Concatenation gives plain decimal text; for example -5 becomes "-5", which getIntSetting
        // parses back to -5.
        putSetting(key, "" + value);
    }

    public void setLongSetting(String key, long value) {
        putSetting(key, "" + value);
    }

    public void setDoubleSetting(String key, double value) {
        // Concatenation uses Double.toString, whose text Double.parseDouble turns back into the
        // same double; for example 52.1 is stored as "52.1".
        putSetting(key, "" + value);
    }

    public void setDateSetting(String key, Date timestamp) {
        // The timestamp is formatted before putSetting runs, so a null Date throws from format and
        // nothing is written.
        putSetting(key, dateFormat.format(timestamp));
    }

}
