/*
 * Provides static helpers for the library: a parsed version constant, the battery percentage, a
 * classification of the location permission, a WorkManager network constraint, URI scheme
 * normalisation and PendingIntent flags. The two error helpers share one action string and one
 * extra key. They send a parcelable BDError through LocalBroadcastManager, so only receivers
 * registered locally in the same process get it.
 */
package au.com.melmeren.point

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.location.LocationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Constraints
import androidx.work.NetworkType
import au.com.melmeren.point.net.engine.BDError
import au.com.melmeren.point.net.engine.LocationPermission
import au.com.melmeren.util.Version

object PointUtils {

    /**
     * Parsed once when PointUtils loads; every dot-separated part must be an integer or the parse
     * throws.
     */
    @JvmField
    val LIBRARY_VERSION: Version =
        "15.4.2".split('.').map { it.toInt() }.run { Version(this[0], this[1], this[2]) }

    @JvmStatic
    fun getLibraryVersion(): Version {
        return LIBRARY_VERSION
    }

    @JvmStatic
    fun getBatteryLevel(context: Context): Int {

        // Passing a null receiver registers nothing and only returns the current sticky battery
        // intent, or null if there is none.
        val batteryStatus: Intent? = IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { ifilter ->
            context.registerReceiver(null, ifilter)
        }
        return batteryStatus?.let { intent ->
            val level: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale: Int = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            (level / scale.toFloat() * 100).toInt()
        } ?: -1
    }

    @JvmStatic
    fun getLocationPermissionState(context: Context): LocationPermission {
        val locationManager: LocationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Disabled location services take precedence, so the result is RESTRICTED whatever
        // permissions are granted.
        if (LocationManagerCompat.isLocationEnabled(locationManager).not()) {
            return LocationPermission.RESTRICTED
        }

        // Below M, permissions are granted at install time, so there is nothing to check at
        // runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return LocationPermission.ALWAYS
        }

        val bluedotLocationPermission: Int = ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val hasLocationPermission: Boolean = bluedotLocationPermission == PackageManager.PERMISSION_GRANTED
        if (hasLocationPermission.not()) {
            return LocationPermission.DENIED
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return LocationPermission.ALWAYS
        }

        val bluedotBackgroundLocationPermission: Int = ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )
        val hasBackgroundLocationPermission: Boolean = bluedotBackgroundLocationPermission == PackageManager.PERMISSION_GRANTED

        // From Q, fine location without background access means WHILE_USING.
        return if (hasBackgroundLocationPermission) {
            LocationPermission.ALWAYS
        } else {
            LocationPermission.WHILE_USING
        }
    }

    @JvmStatic
    fun createNetworkConstraints(): Constraints {
        // Work built with this constraint runs only while some network connection is available, of
        // any type.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        return constraints
    }

    @JvmStatic
    fun broadcastNotFoundError(item: String, context: Context): String {
        // For item "zone" the message is "Error - No zone found". It is sent as a fatal
        // authentication error and also returned to the caller.
        val message = "Error - No $item found"
        val errorIntent = Intent("bluedot_point_service_error")
        errorIntent.putExtra("bluedot_error", BDAuthenticationError(message))
        LocalBroadcastManager.getInstance(context).sendBroadcast(errorIntent)
        return message
    }

    @JvmStatic
    fun Uri.normaliseScheme(): Uri {
        val scheme = this.scheme
        // A URI without a scheme, such as a relative one, is returned unchanged.
        scheme?.apply {
            // only need to replace if scheme isn't lower case
            val lowerScheme = scheme.lowercase()
            if (!this@normaliseScheme.scheme.equals(lowerScheme)) {
                return this@normaliseScheme.buildUpon()
                    .scheme(lowerScheme).build()
            }
        }
        return this
    }

    @JvmStatic
    fun broadcastError(error: BDError, context: Context) {
        val errorIntent = Intent("bluedot_point_service_error")

        errorIntent.putExtra("bluedot_error", error)
        LocalBroadcastManager.getInstance(context).sendBroadcast(errorIntent)
    }

    /**
     * From Android S the mutability flag is set explicitly. Below S only FLAG_UPDATE_CURRENT is
     * returned, and from S it is combined with the mutability flag.
     */
    @JvmStatic
    fun getPendingIntentFlags(isMutable: Boolean): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return PendingIntent.FLAG_UPDATE_CURRENT
        }

        // From S a PendingIntent must state one of the two mutability flags, so exactly one is
        // always combined in.
        return if (isMutable) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        }
    }
}
