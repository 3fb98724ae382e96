package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.PointUtils
import com.squareup.moshi.JsonClass
import org.threeten.bp.Instant

/**
 * This data class maintains the App State.
 *
 *  @param locationPermission The state of the application's permission to access the device's location.
 *  @param batteryLevel The level of the battery.
 *  @param lastRuleUpdate The time of the last rule update, if known.
 */
@JsonClass(generateAdapter = true)
data class AppState(
    val locationPermission: LocationPermission,
    val batteryLevel: Int,
    val lastRuleUpdate: Instant?,
    val viewState: AppRunState,
    val foregroundServiceEnabled: Boolean
) {

    /**
     * load gathers the full state. loadBasic skips ProximityEngine and fixes two fields.
     */
    companion object {

        /**
         * Load the app state, including the last rule update and whether a foreground notification is set.
         */
        internal suspend fun load(context: Context): AppState {
            val locationPermission: LocationPermission = PointUtils.getLocationPermissionState(context)
            val batteryLevel: Int = PointUtils.getBatteryLevel(context)
            // This is null when no rule update is known.
            val timeOfRuleUpdate: Instant? = PointEngine.getInstance(context).getRulesUpdatedAt()
            val viewState: AppRunState = LifecycleObserverHolder.fetchRunState(context)
            // Reported as enabled only while a foreground notification is set on the worker.
            val enable = ServiceManagerWorker.getInstance(context).foregroundNotification != null
            return AppState(
                locationPermission = locationPermission,
                batteryLevel = batteryLevel,
                lastRuleUpdate = timeOfRuleUpdate,
                viewState = viewState,
                foregroundServiceEnabled = enable
            )
        }

        /**
         * Load without the last rule update; the foreground service is reported as enabled.
         */
        internal suspend fun loadBasic(context: Context) : AppState {

            // ProximityEngine is not queried here, so lastRuleUpdate is always null.
            val locationPermission: LocationPermission = PointUtils.getLocationPermissionState(context)
            val batteryLevel: Int = PointUtils.getBatteryLevel(context)
            val viewState: AppRunState = LifecycleObserverHolder.fetchRunState(context)

            // foregroundServiceEnabled is always true here, whether or not a foreground
            // notification is set.
            return AppState(
                locationPermission = locationPermission,
                batteryLevel = batteryLevel,
                lastRuleUpdate = null,
                viewState = viewState,
                foregroundServiceEnabled = true
            )
        }
    }
}
