package au.com.melmeren.point.net.engine

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.SystemClock
import au.com.melmeren.application.model.indoor.Beacon
import au.com.melmeren.application.model.indoor.BeaconSensorReading
import au.com.melmeren.point.PointUtils
import au.com.melmeren.point.Procedure
import au.com.melmeren.point.background.LocationProcessor
import au.com.melmeren.point.background.LocationUpdateCallback
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.Collections

/**
 * The location job: asks the fused location provider for updates, delivered as broadcasts to
 * [LocationUpdatesReceiver], and hands every fix, oldest first, to the engines registered with
 * [ControlEngine]. A starvation check through [BluedotLocationBroadcastReceiver] asks again when
 * no fix has come for a while. Beacons the point engine finds near a fix go on to the beacon
 * listeners of [ControlEngine] as detected, and as lost once a later fix is no longer near them.
 */
internal class LocationJobService private constructor(
    private val context: Context,
    private val delivery: LocationDelivery = LocationDelivery(context),
) : LocationProcessor(delivery), BeaconListener {

    /**
     * Hands each fix to the speed history, the location listeners and the hit engine.
     */
    internal class LocationDelivery(private val context: Context) : LocationUpdateCallback {
        @Volatile
        var lastFixTime = 0L
        @Volatile
        var lastLocation: Location? = null

        override fun onLocation(location: Location) {
            lastFixTime = SystemClock.elapsedRealtime()
            lastLocation = location
            LocationHistory.getInstance().addLocation(location)
            val controlEngine = ControlEngine.getInstance(context)
            getInstance(context).handOnLostBeacons(location)
            for (listener in controlEngine.locationListeners) {
                listener.onLocation(location)
            }
            controlEngine.hitEngine?.onLocationUpdate(location)
        }
    }

    private val scanLevelStore = ScanLevelStore()

    private var automotive = false
    private var started = false

    /**
     * Beacons the point engine found near the last fix.
     */
    private val nearbyBeacons: MutableSet<Beacon> = Collections.synchronizedSet(HashSet())

    private val updatesIntent: PendingIntent by lazy {
        val intent = Intent(context, LocationUpdatesReceiver::class.java)
            .setAction(LocationUpdatesReceiver.ACTION_PROCESS_UPDATES)
        PendingIntent.getBroadcast(context, 0, intent, PointUtils.getPendingIntentFlags(true))
    }

    fun startStandardMode() {
        automotive = false
        if (started) startUpdates(buildRequest()) else startLocationJob()
    }

    fun startAutomotiveMode() {
        automotive = true
        if (started) startUpdates(buildRequest()) else startLocationJob()
    }

    /**
     * Starts the updates in the current mode unless they run already.
     */
    fun startLocationJob() {
        if (started) {
            return
        }
        started = true
        startUpdates(buildRequest())
        scheduleCheck(EngineConstants.STARVATION_CHECK_CODE, EngineConstants.STARVATION_TIMEOUT_MS)
    }

    /**
     * Asks for the updates again in the current mode and scan level.
     */
    fun resumeUpdate() {
        started = true
        startUpdates(buildRequest())
    }

    /**
     * Asks again when no fix has arrived within the starvation timeout, and schedules the next
     * check.
     */
    fun checkStarvation() {
        if (!started) {
            return
        }
        val sinceLastFix = SystemClock.elapsedRealtime() - delivery.lastFixTime
        if (sinceLastFix > EngineConstants.STARVATION_TIMEOUT_MS) {
            SdkLogger.log("LJS no location for ${sinceLastFix / 1000} s, requesting updates again",
                context, true, true)
            resumeUpdate()
        }
        scheduleCheck(EngineConstants.STARVATION_CHECK_CODE, EngineConstants.STARVATION_TIMEOUT_MS)
    }

    /**
     * True when the current scan level is at least [level].
     */
    fun isScanLevelAllowed(level: ScanLevel): Boolean =
        scanLevelStore.level.ordinal >= level.ordinal

    /**
     * Stops the updates and the checks, waits for the fix being handed on, then calls [callback].
     */
    fun stopThen(callback: Procedure) {
        cancelCheck(EngineConstants.STARVATION_CHECK_CODE)
        started = false
        nearbyBeacons.clear()
        stop {
            synchronized(LocationJobService) {
                if (instance === this) {
                    instance = null
                }
            }
            callback.invoke()
        }
    }

    /**
     * A beacon newly found near the last fix is handed on, as detected there, to the beacon
     * listeners of [ControlEngine].
     */
    override fun onBeaconDetected(beacon: Beacon) {
        val location = delivery.lastLocation ?: return
        if (!nearbyBeacons.add(beacon)) return
        SdkLogger.log("LJS beacon near: ${beacon.id}", context, true, true)
        ControlEngine.getInstance(context).beaconListeners?.forEach {
            it.onBeaconsDiscovered(listOf(BeaconSensorReading(beacon, null)), location)
        }
    }

    /**
     * Beacons found near earlier fixes that are no longer near [location] are handed on as lost.
     */
    fun handOnLostBeacons(location: Location) {
        if (nearbyBeacons.isEmpty()) return
        val near = GeoZoneEngine.getInstance(context).findBeaconsNear(LocationUpdate(location))
        val lost = synchronized(nearbyBeacons) { nearbyBeacons.filter { it !in near } }
        if (lost.isEmpty()) return
        nearbyBeacons.removeAll(lost.toSet())
        ControlEngine.getInstance(context).beaconListeners?.forEach {
            it.onBeaconsLost(lost.map { beacon -> BeaconSensorReading(beacon, null) }, location)
        }
    }

    /**
     * A new scan level changes the accuracy asked of the provider.
     */
    override fun onScanLevelChanged(level: ScanLevel) {
        if (scanLevelStore.isLevel(level)) {
            return
        }
        scanLevelStore.level = level
        if (started) {
            startUpdates(buildRequest())
        }
    }

    @SuppressLint("MissingPermission")
    override fun startUpdates(locationRequest: LocationRequest) {
        try {
            LocationServices.getFusedLocationProviderClient(context)
                .requestLocationUpdates(locationRequest, updatesIntent)
        } catch (e: Exception) {
            SdkLogger.log("LJS unable to request location updates: $e", context, true, true)
        }
    }

    override fun stopUpdates(onComplete: () -> Unit) {
        try {
            LocationServices.getFusedLocationProviderClient(context)
                .removeLocationUpdates(updatesIntent)
        } catch (e: Exception) {
            SdkLogger.log("LJS unable to remove location updates: $e", context, true, true)
        }
        onComplete()
    }

    private fun buildRequest(): LocationRequest {
        val interval = if (automotive) EngineConstants.AUTOMOTIVE_INTERVAL_MS
            else EngineConstants.STANDARD_INTERVAL_MS
        val priority = if (automotive || scanLevelStore.isLevel(ScanLevel.HIGH))
            Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY
        return LocationRequest.Builder(priority, interval).build()
    }

    private fun checkIntent(code: Int): PendingIntent {
        val intent = Intent(context, BluedotLocationBroadcastReceiver::class.java)
            .putExtra("location_service_code", code)
        return PendingIntent.getBroadcast(context, code, intent, PointUtils.getPendingIntentFlags(false))
    }

    private fun scheduleCheck(code: Int, delayMs: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        alarmManager?.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + delayMs, checkIntent(code))
    }

    private fun cancelCheck(code: Int) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        alarmManager?.cancel(checkIntent(code))
    }

    companion object {
        @Volatile
        private var instance: LocationJobService? = null

        @JvmStatic
        fun getInstance(context: Context): LocationJobService =
            instance ?: synchronized(this) {
                instance ?: LocationJobService(context.applicationContext).also { instance = it }
            }
    }
}
