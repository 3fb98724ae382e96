package au.com.melmeren.point.net.engine

import android.app.Service
import android.content.Context
import android.content.SharedPreferences
import android.location.LocationManager
import android.os.Build
import au.com.melmeren.point.background.RulesPersistence
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import java.net.URL

/**
 * Singleton providing access to the SdkPreferences, which are stored in Asynchronous mode.
 */
internal class SdkPreferences private constructor(context: Context) : UrlSettings, RulesPersistence {

    private val preferences: SharedPreferences

    init {
        // From API 24 the preferences live in device-protected storage, so they can be read before
        // the user first unlocks. A context that is already device-protected is used as is.
        val storageContext = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !context.isDeviceProtectedStorage) {
            context.createDeviceProtectedStorageContext()
        } else {
            context
        }

        // The stored file name: if it changes, every value saved so far is lost.
        preferences = storageContext.getSharedPreferences("bdprefs", Context.MODE_PRIVATE)
    }

    /**
     * Stores the APIKey and updates the flag to false always
     */
    fun saveApiKey(api: String) {
        // Saving a key, even the same one, always resets the authenticated flag to false.
        preferences.edit()
            .putString(API_KEY, api)
            .putBoolean(IS_AUTHENTICATED, false)
            .apply()
    }

    /**
     * Stores the remote config Url
     */
    override fun setRemoteConfigUrl(remoteConfigUrl: String) {
        preferences.edit()
            .putString(CONFIG_URL, remoteConfigUrl)
            .apply()
    }

    /**
     * This returns the previous stored ApiKey from [saveApiKey]
     */
    fun getApiKey(): String? {
        return preferences.getString(API_KEY, null)
    }

    /**
     * This returns the previous stored ConfigUrl from [setRemoteConfigUrl]
     */
    fun getConfigUrl(): URL? {
        val urlString = preferences.getString(CONFIG_URL, null)
            ?: return null
        // Throws MalformedURLException if the stored string is not a valid URL.
        return URL(urlString)
    }

    fun getGlobalConfigUrl(): String {
        return preferences.getString(GLOBAL_CONFIG_URL, null)
            ?: "https://globalconfig.sdk.example/"
    }

    /**
     * This returns the previous stored Point Url from [setPointUrl]
     */
    fun getPointUrl(): String? {
        return preferences.getString(POINT_URL, null)
    }

    /**
     * This returns the previous stored Notification Url from [setNotificationUrl]
     */
    fun getNotificationUrl(): String? {
        return preferences.getString(NOTIFICATION_URL, null)
    }

    /**
     * This returns the previous stored SDKVersion from [setSdkVersion]
     */
    fun getSdkVersion(): String? {
        return preferences.getString(SDK_VERSION, null)
    }

    fun getMaximumPageNumber(): Int {
        // Gives 500 when no value has been stored, and this class never writes one.
        return preferences.getInt(MAXIMUM_PAGE_NUMBER, 500)
    }

    fun getLastLocation(): LocationUpdate {
        // Doubles and floats are stored as strings. With nothing saved, the result is timestamp 0
        // at latitude 0, longitude 0, accuracy 0. A stored string that is not numeric throws
        // NumberFormatException.
        val timeStamp = preferences.getLong(LOCALE_TIMESTAMP, 0)
        val latitude = preferences.getString(LOCALE_LATITUDE, "0")!!.toDouble()
        val longitude = preferences.getString(LOCALE_LONGITUDE, "0")!!.toDouble()
        val accuracy = preferences.getString(LOCALE_ACCURACY, "0")!!.toFloat()
        val provider = preferences.getString(LOCALE_PROVIDER, LocationManager.NETWORK_PROVIDER)

        return LocationUpdate(
            timeStamp,
            latitude,
            longitude,
            accuracy,
            provider
        )
    }

    /**
     * Stores the Point Url.
     */
    override fun setPointUrl(pointUrl: String) {
        preferences.edit()
            .putString(POINT_URL, pointUrl)
            .apply()
    }

    fun setGlobalConfigUrl(url: String) {
        preferences.edit()
            .putString(GLOBAL_CONFIG_URL, url)
            .apply()
    }

    /**
     * Stores the Notification Url.
     */
    override fun setNotificationUrl(notificationUrl: String) {
        preferences.edit()
            .putString(NOTIFICATION_URL, notificationUrl)
            .apply()
    }

    /**
     * Stores the SDK version.
     */
    fun setSdkVersion(version: String) {
        preferences.edit()
            .putString(SDK_VERSION, version)
            .apply()
    }

    fun registerService(c: Class<*>) {
        // The class is instantiated only to check that it is a Service, so it needs an accessible
        // no-arg constructor. Classes that are not Services are not recorded.
        val classObject = Class.forName(c.name)
        val instance = classObject.newInstance()
        if (instance is Service) {
            // Copy the stored set, it must not be modified in place
            val services = HashSet(preferences.getStringSet(SERVICES, null) ?: emptySet<String>())
            services.add(c.name)
            preferences.edit().putStringSet(SERVICES, services).apply()
        }
    }

    fun getServices(): Set<String>? {
        // Returns the stored set itself, or null when nothing is registered. SharedPreferences
        // forbids changing this set, so copy it before editing.
        return preferences.getStringSet(SERVICES, null)
    }

    /**
     * Removes all stored preferences.
     */
    fun clearPreferences() {
        // This also removes the API key, the URLs, the rules and the last location.
        preferences.edit().clear().apply()
    }

    fun saveLocation(bdLocationUpdate: LocationUpdate) {
        // Keys and string formats must match getLastLocation, which parses these strings back.
        preferences.edit()
            .putString(LOCALE_LATITUDE, bdLocationUpdate.point.latitude.toString())
            .putString(LOCALE_LONGITUDE, bdLocationUpdate.point.longitude.toString())
            .putLong(LOCALE_TIMESTAMP, bdLocationUpdate.time)
            .putString(LOCALE_PROVIDER, bdLocationUpdate.provider)
            .putString(LOCALE_ACCURACY, bdLocationUpdate.accuracy.toString())
            .apply()
    }

    /**
     * Stores the rules string and its expiry date as epoch time in seconds.
     */
    override fun saveRules(rulesString: String, expirySeconds: Long) {
        // Rules and expiry go in one edit, so they are saved together. apply writes to disk
        // asynchronously.
        preferences.edit()
            .putString(RULESET, rulesString)
            .putLong(RULESET_EXPIRY, expirySeconds)
            .apply()
    }

    /**
     * Deletes the rules and the expiry.
     */
    override fun clearRules() {
        preferences.edit()
            .remove(RULESET)
            .remove(RULESET_EXPIRY)
            .apply()
    }

    /**
     * Obtains the rules, with its expiry date.
     * This should return the rules even if they have expired.
     * If there are no rules (or they have been cleared) this should return null.
     */
    override fun loadRules(): RulesPersistence.RulesWithExpiry? {
        val rulesString = preferences.getString(RULESET, null)
        // When only the rules string exists, the expiry reads as 0.
        return if (rulesString != null) {
            RulesPersistence.RulesWithExpiry(
                rulesString,
                preferences.getLong(RULESET_EXPIRY, 0)
            )
        } else {
            null
        }
    }

    companion object {
        /**
         * These are the names stored on disk: if one is renamed, its saved value can no longer be
         * read.
         */
        private const val API_KEY = "BDAPIKey"
        private const val CONFIG_URL = "BDConfigUrl"
        private const val MAXIMUM_PAGE_NUMBER = "BDMaximumPageNumber"
        private const val RULESET = "ruleset"
        private const val RULESET_EXPIRY = "ruleset_expiry"
        private const val POINT_URL = "BDUrl"
        private const val NOTIFICATION_URL = "BDNotificationUrl"
        private const val GLOBAL_CONFIG_URL = "BDGlobalConfigUrl"
        private const val SDK_VERSION = "BDSDKVersion"
        private const val SERVICES = "Services"
        private const val LOCALE_LATITUDE = "latitude"
        private const val LOCALE_LONGITUDE = "longitude"
        private const val LOCALE_TIMESTAMP = "timestamp"
        private const val LOCALE_PROVIDER = "provider"
        private const val LOCALE_ACCURACY = "accuracy"
        private const val IS_AUTHENTICATED = "IsBDAuthenticated"

        @Volatile
        private var instance: SdkPreferences? = null

        /**
         * Provide access to the Interface object returning the current instance if already created, and creating one if not.
         */
        @JvmStatic
        fun getInstance(context: Context): SdkPreferences {
            // Double-checked locking, and @Volatile makes the fully built instance visible to
            // other threads. The context matters only on the first call and later calls ignore it.
            val i = instance
            if (i != null) return i
            return synchronized(this) {
                val i2 = instance
                if (i2 != null) i2 else {
                    // Only the SharedPreferences is kept, not the context passed in.
                    val created = SdkPreferences(context)
                    instance = created
                    created
                }
            }
        }
    }
}
