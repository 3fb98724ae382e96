package au.com.melmeren.point.net.engine

import android.content.Context
import android.location.Location
import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers, for each [AccuracyLevel], the time (epoch milliseconds) of the last location fix of
 * that level. It listens to the fixes that [ControlEngine] hands to its location listeners; a fix
 * counts as [AccuracyLevel.HIGH] when its accuracy lies within the Wi-Fi triggering threshold of
 * the remote config.
 */
internal class LocationTimeTracker private constructor(private val context: Context) : LocationListener2 {

    private val lastTimes: MutableMap<AccuracyLevel, Long> = ConcurrentHashMap()

    /**
     * 0 when no fix of that level has been seen.
     */
    fun getLastLocationTime(level: AccuracyLevel): Long = lastTimes[level] ?: 0L

    override fun onLocation(location: Location) {
        val wiFiRange = ControlEngine.getInstance(context).remoteConfig.triggeringOnWifiAccuracyThreshold
        val level = if (location.hasAccuracy() && location.accuracy >= 0 && location.accuracy <= wiFiRange)
            AccuracyLevel.HIGH else AccuracyLevel.LOW
        lastTimes[level] = location.time
    }

    companion object {
        @Volatile
        private var instance: LocationTimeTracker? = null

        /**
         * Also makes sure the tracker listens to the current ControlEngine, which is rebuilt after
         * each shutdown.
         */
        @JvmStatic
        fun getInstance(context: Context): LocationTimeTracker {
            val tracker = instance ?: synchronized(this) {
                instance ?: LocationTimeTracker(context.applicationContext ?: context).also { instance = it }
            }
            ControlEngine.getInstance(context).locationListeners.addIfAbsent(tracker)
            return tracker
        }
    }
}
