/*
 * Matches incoming locations and beacon readings against zone rules and reports the zones they
 * trigger. setRules loads the rules into three spatial collections (high-accuracy fences,
 * low-accuracy fences, beacon geometries) and into rulesMap, which maps each geometry or beacon
 * back to its rules. Location callbacks run one at a time on a single-thread executor through
 * evaluateLocation; beacon callbacks go through evaluateBeaconReadings. Both group matching rules
 * into one RuleBucket per zone and pass them to buildTriggeredRules, which fires actions, sends
 * the notification and adds the zone to mrtZones so it stays quiet until its expiry. Rule filters
 * read engine state (hit fences, beacon readings, last time, bearing, speed) through criterion
 * providers, so that state must be updated before the filters are evaluated. initLatch makes
 * evaluations wait while setRules or resetEngine is running.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import android.location.Location
import android.util.Log

import au.com.melmeren.application.model.action.ApplicationNotificationAction
import au.com.melmeren.application.model.action.ZoneCheckInOutAction
import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.application.model.filter.impl.BeaconFilter
import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.application.model.indoor.Beacon
import au.com.melmeren.application.model.indoor.BeaconSensorReading
import au.com.melmeren.model.UseCaseType
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.model.geo.LineString
import au.com.melmeren.point.MetaDataReader
import au.com.melmeren.point.api.ApiClientFactory
import au.com.melmeren.point.background.NotificationRetryScheduler
import au.com.melmeren.point.background.WorkNotificationRetryScheduler
import au.com.melmeren.point.beacon.BeaconListener
import au.com.melmeren.point.data.EventsDao
import au.com.melmeren.point.data.sendNotification
import au.com.melmeren.point.data.RainbowNotificationsDb
import au.com.melmeren.point.model.DeviceInfo
import au.com.melmeren.point.model.NotificationType
import au.com.melmeren.point.model.NotificationZoneInfo
import au.com.melmeren.point.model.PendingEvent
import au.com.melmeren.point.model.RealLocationDetails
import au.com.melmeren.point.model.TriggerEvent
import au.com.melmeren.point.model.TriggerEventNotification
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import au.com.melmeren.point.net.engine.util.GeoJSONHelper
import au.com.melmeren.point.net.engine.util.FenceInfoConverter
import au.com.melmeren.point.net.engine.util.RuleRegistry
import au.com.melmeren.process.geo.collection.GeometryCollection
import au.com.melmeren.process.geo.collection.GeometryFilter
import au.com.melmeren.process.geo.metrics.PlanarMetric
import au.com.melmeren.ruleEngine.model.action.Action
import au.com.melmeren.ruleEngine.model.filter.CriterionProvider
import au.com.melmeren.ruleEngine.model.filter.RuleFilter
import au.com.melmeren.ruleEngine.model.filter.Criterion
import au.com.melmeren.ruleEngine.model.filter.impl.BearingFilter
import au.com.melmeren.ruleEngine.model.filter.impl.FilterGroup
import au.com.melmeren.ruleEngine.model.filter.impl.SpeedFilter
import au.com.melmeren.ruleEngine.model.filter.impl.TimeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.TimeRangeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.AbstractCrossingFilter
import au.com.melmeren.ruleEngine.model.filter.impl.TimeScheduleFilter
import au.com.melmeren.ruleEngine.model.rule.Rule

import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.threeten.bp.Instant

/**
 * Built only through getInstance. It is also the GeometryFilter of both fence collections, so
 * accept() decides which fence geometries those collections report.
 */
class GeoZoneEngine private constructor(private val context: Context?) :
        LocationUpdateListener,
        BeaconListener,
        GeometryFilter,
        CoroutineScope {

    /**
     * Set by onLocationBody and onBeaconsDiscovered; read by refreshLastLocation and by the
     * bearing and speed criteria.
     */
    private lateinit var lastLocationUpdate: LocationUpdate
    /**
     * Replaced on each setRules call with a HashSet copy; rules with a top-level BeaconFilter are
     * dropped from it when Bluetooth LE is unavailable.
     */
    var rules: MutableSet<Rule> = LinkedHashSet()
        private set
    /**
     * Time of the latest evaluation in epoch milliseconds; TimeCriterion hands it to time-based
     * filters.
     */
    private var lastUpdateTime: Long = 0L

    /**
     * Recomputed in setRules; true only when some zone has a beacon with a non-empty MAC address.
     */
    private var hasBeacons = false
    /**
     * Time of the last location whose accuracy fell inside the accuracy bound chosen in
     * evaluateLocation.
     */
    private var lastAccurateTime = 0L

    /**
     * Zone id mapped to expiry time in epoch milliseconds. While a zone is present,
     * isTriggerDisabled skips it and accept() drops its rules. removeExpiredZones deletes entries
     * once the evaluated time reaches the expiry. It is a concurrent map because IO coroutines and
     * evaluation threads both write to it.
     */
    val mrtZones: MutableMap<String, Long> = ConcurrentHashMap()

    private val metrics = PlanarMetric()

    /**
     * Both fence collections use this engine as their filter, so accept() prunes their results;
     * beaconGeometries has no filter and its own metric instance.
     */
    private val fencesHigh = GeometryCollection<Geometry>(metrics).apply { setFilter(this@GeoZoneEngine) }
    private val fencesLow = GeometryCollection<Geometry>(metrics).apply { setFilter(this@GeoZoneEngine) }
    private val beaconGeometries = GeometryCollection<Geometry>(PlanarMetric())

    /**
     * Earlier locations kept briefly; the high-accuracy check draws a line from each of them to
     * the new point, so a fence crossed between two updates can still be hit.
     */
    private var recentLocations = listOf<LocationUpdate>()

    /**
     * Keys are the same geometry and beacon objects that setRules places in the collections, which
     * lets the fence lookups below match by identity.
     */
    private var rulesMap = RuleRegistry()

    /**
     * Rebuilt by setRules; findZoneById and the enable/disable checks read it.
     */
    private var zones = emptyList<ZoneInfo>()

    private val ruleStore = CheckoutEngine.getInstance(context)

    private val stateCache = FencesChangeTimestamp.getInstance(context)

    /**
     * Fences hit by the latest location evaluation; FenceCriterion returns a copy of it to fence
     * filters.
     */
    private var hitFences: MutableSet<Fence> = LinkedHashSet()

    /**
     * Beacon readings of the latest beacon evaluation; BeaconCriterion returns this set to beacon
     * filters.
     */
    private var hitBeaconReadings: Set<BeaconSensorReading> = HashSet()

    /**
     * These providers are attached to rule filters in registerFilterGeometries and read engine
     * fields at evaluation time, so each filter sees the most recent hits, time, bearing and
     * speed.
     */
    private val fenceCriterion = FenceCriterion()
    private val beaconCriterion = BeaconCriterion()
    private val timeCriterion = TimeCriterion()
    private val bearingCriterion = BearingCriterion()
    private val speedCriterion = SpeedCriterion()

    /**
     * Both are initialised only when a context is given; without a context they stay
     * uninitialised.
     */
    private lateinit var eventsPersistence: EventsDao
    private lateinit var retryManager: NotificationRetryScheduler

    /**
     * The most recently launched location job; evaluations check whether it was cancelled before
     * doing further work.
     */
    private var job: Job? = null

    /**
     * Registers as a beacon listener only when Bluetooth LE is available; setHitEngine is always
     * called when a context exists.
     */
    init {
        context?.let {
            if (ControlEngine.getInstance(it).isBluetoothLeAvailable) {
                ControlEngine.getInstance(it).addBeaconListener(this)
            }
            ControlEngine.getInstance(it).setHitEngine(this)

            eventsPersistence = RainbowNotificationsDb.getDatabase(it).appStateDao()
            retryManager = WorkNotificationRetryScheduler(it)
        }
    }

    /**
     * A latch with count zero lets await() return at once. setRules and resetEngine swap in a
     * count-one latch and count it down in finally, so any evaluation calling await() waits until
     * they have finished.
     */
    private var initLatch = CountDownLatch(0)

    /**
     * Single thread, so location evaluations launched here run one after another in arrival order.
     */
    private val executorDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * The context holds only a Job and no dispatcher, so a plain launch (as in onBeaconsLost) runs
     * on Dispatchers.Default.
     */
    override val coroutineContext: CoroutineContext = Job()

    /**
     * Each of these getters reads the remote config on every access, so config changes take effect
     * at the next evaluation.
     */
    private val beaconAccuracyFactor: Double
        get() = ControlEngine.getInstance(context).remoteConfig.beaconActivationCoefficient

    private val beaconMinRange: Double
        get() = ControlEngine.getInstance(context).remoteConfig.beaconActivationDistance

    private val triggerThreshold: Double
        get() = ControlEngine.getInstance(context).remoteConfig.triggeringOnGpsAccuracyThreshold

    private val wiFiRange: Double
        get() = ControlEngine.getInstance(context).remoteConfig.triggeringOnWifiAccuracyThreshold

    /**
     *
     * Resets the engine on the passed dispatcher.
     *
     *  @param onComplete A function to call when the reset is complete.
     *  @param dispatcher The dispatcher on which to run the reset logic.
     */
    @JvmOverloads
    fun resetEngine(onComplete: () -> Unit, dispatcher: CoroutineDispatcher = Dispatchers.Default) {
        // Waits for any setRules or reset in progress, then blocks new evaluations with a fresh
        // latch.
        initLatch.await()
        initLatch = CountDownLatch(1)
        // The latch covers only the stop call and the launch. The clearing inside the coroutine
        // runs on the dispatcher after countDown in finally has already released waiting callers.
        try {
            context?.let {
                PointEngine.getInstance(it).stop()
            }

            launch(dispatcher) {
                // Waits for the running location evaluation to finish, so it cannot write to the
                // database while the database is being cleared.
                job?.cancelAndJoin()

                context?.let {
                    RainbowNotificationsDb.getDatabase(it).clearAllData()
                }

                ruleStore.reset()
                stateCache.clearInstance()

                fencesHigh.clear()
                fencesLow.clear()
                beaconGeometries.clear()

                // Clearing the singleton makes the next getInstance call build a fresh
                // engine.
                blueprintEngine = null
                // Shuts down this instance's executor; a fresh instance from getInstance creates
                // its own.
                executorDispatcher.close()
                // Runs on the given dispatcher, only after every clearing step above has
                // completed.
                onComplete()
            }
        } finally {
            initLatch.countDown()
        }
    }

    /**
     * Records the update time, then measures the distance from a circle around the point (radius =
     * accuracy) to the nearest high-accuracy fence. Returns -1.0 when there are no high-accuracy
     * fences. For example, an accuracy of 25 gives a circle of radius 25.0 that is passed to
     * nearest().
     */
    fun evaluateNearestDistance(locationUpdate: LocationUpdate): Double {
        initLatch.await()
        lastUpdateTime = locationUpdate.time
        if (fencesHigh.size() == 0) {
            return -1.0
        }
        val circle = Circle(locationUpdate.point, locationUpdate.accuracy.toDouble())
        val nearestEntry = fencesHigh.nearest(circle)
        return metrics.distance(circle, nearestEntry)
    }

    /**
     * Rebuilds hitFences from the rules registered for each hit geometry. The fence is matched by
     * reference (===), because rulesMap keys are the same geometry objects that the collections
     * return.
     */
    private fun collectHitFences(hitGeometries: Collection<Geometry>) {
        hitFences = LinkedHashSet()
        for (hitGeometry in hitGeometries) {
            val rules = rulesMap.getRules(hitGeometry)
            for (rule in rules) {
                val filters = RuleUtils.collectGeoFilters(rule)
                for (filter in filters) {
                    if (filter is FenceFilter && filter.fence.geometry === hitGeometry) {
                        hitFences.add(filter.fence)
                    }
                }
            }
        }
    }

    /**
     * Re-evaluates the last known location on the engine's executor.
     */
    @Synchronized
    fun refreshLastLocation() {
        // Does nothing until a location or beacon callback has stored a location.
        if (this::lastLocationUpdate.isInitialized) {
            job = launch(executorDispatcher) { startSessionBody() }
        }
    }

    private fun startSessionBody() {
        // Updates the change timestamp and re-runs fence matching with actions enabled. Unlike
        // onLocationBody, it does not go on to evaluateRuleSet.
        stateCache.evaluateTimestamp(lastLocationUpdate.time)
        evaluateLocation(lastLocationUpdate, true)
    }

    /**
     * Strips BeaconFilter children from groups recursively, using iterator.remove so the list can
     * change during the walk. Under a crossing filter only its direct children are removed.
     */
    private fun removeBeaconFilters(filter: RuleFilter) {
        if (filter is FilterGroup) {
            val iterator = filter.filters.iterator()
            while (iterator.hasNext()) {
                val nestedFilter = iterator.next()
                if (nestedFilter is BeaconFilter) {
                    iterator.remove()
                } else if (nestedFilter is FilterGroup ||
                    nestedFilter is AbstractCrossingFilter
                ) {
                    removeBeaconFilters(nestedFilter)
                }
            }
        } else if (filter is AbstractCrossingFilter) {
            val iterator = filter.filters.iterator()
            while (iterator.hasNext()) {
                val nestedFilter = iterator.next()
                if (nestedFilter is BeaconFilter) {
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Called when a location is received.
     *
     * @param location The received location.
     */
    override fun onLocationUpdate(location: Location) {
        // Each call replaces job, so only the newest location evaluation can be cancelled through
        // it.
        job = launch(executorDispatcher) { onLocationBody(location) }
    }

    private suspend fun onLocationBody(location: Location) {
        val locationUpdate = LocationUpdate(location)
        // Stored before evaluation so the bearing and speed criteria read this location.
        lastLocationUpdate = locationUpdate
        evaluateLocation(locationUpdate, true)
        // Before making any DB insertions, make sure we haven't been cancelled in the meantime
        job?.apply {
            if (isCancelled) return
        }
        // Runs the check-out verification only after fence matching has finished for this
        // location.
        evaluateRuleSet(locationUpdate, true, eventsPersistence)
    }

    override fun onBeaconsLost(lostBeacons: Collection<BeaconSensorReading>, location: Location) {
        // Enqueue a rule evaluation on the engine's coroutine scope
        launch {
            onBeaconsLostBody(lostBeacons, location)
        }
    }

    private suspend fun onBeaconsLostBody(lostBeacons: Collection<BeaconSensorReading>, location: Location) {
        evaluateLostBeacons(lostBeacons, location, eventsPersistence)
    }

    suspend fun evaluateLostBeacons(
        lostBeacons: Collection<BeaconSensorReading>,
        location: Location,
        eventsPersistence: EventsDao
    ): ArrayList<Rule> {
        // ruleStore decides which rules fire because of the lost beacons.
        val triggeredRules = ruleStore.onBeaconsLost(lostBeacons, location, eventsPersistence)

        val executionStartTime = Instant.now().toEpochMilli()
        for (rule in triggeredRules) {
            // Suppression seconds are turned into an absolute expiry: 60 s at start time T gives T
            // + 60000. Check-out rules use a fixed 24 hours instead, T + 86400000.
            var expiresAt = 1000 * RuleUtils.getSuppressionSeconds(rule).toLong() + executionStartTime
            // The zone database write inside addZoneForMrt runs on the IO dispatcher.
            withContext(Dispatchers.IO) {
                if (RuleUtils.isZoneCheckOut(rule)) {
                    expiresAt = executionStartTime + 24 * 60 * 60 * 1000L
                }
                addZoneForMrt(RuleUtils.getZoneId(rule), expiresAt)
            }
        }

        // Marks a change once, after all zones have been added.
        stateCache.evaluateTimestamp(executionStartTime)
        return triggeredRules
    }

    /**
     * Whether any zone has a beacon with a MAC address.
     */
    val isHasBeacons: Boolean
        get() = hasBeacons

    /**
     * Called when a beacon reading is received. Rules are evaluated and those triggered have their actions invoked.
     *
     * @param hitBeacons A collection of the received beacons with sensor readings.
     * @param location   Position that the beacons were received at.
     */
    override fun onBeaconsDiscovered(hitBeacons: Collection<BeaconSensorReading>, location: Location) {
        // Runs on the calling thread, not on the location executor.
        SdkLogger.log(
            "EE onBeaconsDiscovered(): hB= " + hitBeacons.size,
            context,
            true,
            true
        )
        // The beacon position becomes the last location, so the bearing and speed criteria read it
        // from now on.
        lastLocationUpdate = LocationUpdate(location)
        evaluateBeaconReadings(
            hitBeacons,
            lastLocationUpdate,
            Instant.now().toEpochMilli(),
            true
        )
    }

    /**
     * A zone id missing from zones counts as disabled, so rules of an unknown zone never trigger.
     */
    private fun isZoneEnabled(zoneId: String): Boolean {
        val zoneInfo = findZoneById(zoneId)
        return zoneInfo?.isZoneEnabled() ?: false
    }

    private fun setBeaconReadings(beaconReadings: Collection<BeaconSensorReading>) {
        // Copies the readings, so later changes to the caller's collection do not affect
        // BeaconCriterion.
        this.hitBeaconReadings = HashSet(beaconReadings)
    }

    /**
     * Finds the fences the location falls in and fires the rules they belong to. The location's
     * accuracy chooses the path: an accurate location checks high-accuracy fences along line
     * segments from recent locations; a less accurate one may do a point check on high-accuracy
     * fences when a Wi-Fi location has been recorded; low-accuracy fences are checked every time.
     * Returns the rules that triggered.
     */
    fun evaluateLocation(
        location: LocationUpdate,
        triggerRegisteredFences: Boolean
    ): ArrayList<Rule> {
        val engineContext = context?.let { ContextLogger(it) }
        initLatch.await()

        // Don't start any new requests if we've been cancelled
        job?.apply {
            if (isCancelled) return ArrayList()
        }

        lastUpdateTime = location.time
        // Expired entries are removed first, so a zone whose suppression ended at or before this
        // time can trigger again now.
        removeExpiredZones(location.time)

        var hitGeometries: MutableCollection<Geometry> = HashSet()

        val threshold = triggerThreshold

        val isAutomotive =
            ControlEngine.getInstance(context).remoteConfig.useCaseType == UseCaseType.AUTOMOTIVE
        // Non-automotive use takes 0..wiFiRange as its accuracy bound. Automotive use takes
        // 0..threshold+10; a threshold of 20.0 gives 0..30, so an accuracy of 25 falls inside.
        val accuracyWiFiRange = BDValueRange.of(0, wiFiRange.toLong())
        val intersectBound =
            if (isAutomotive) BDValueRange.of(0, (threshold + 10).toLong()) else accuracyWiFiRange

        if (intersectBound.contains(location.accuracy.toLong())) {
            // Remember when the last accurate location arrived
            lastAccurateTime = location.time
        }

        // Drops entries more than 20000 ms older than this location. For non-automotive use it
        // also drops entries displaced more than 100.0 from it. Example: location time 50000 and
        // entry time 25000 differ by 25000, so that entry goes.
        recentLocations = recentLocations.filter { locEntry ->
            val isStale = location.time - locEntry.time > 20000.0
            !(isStale ||
                    (!isAutomotive /* walking or biking*/ &&
                    locEntry.displacementFrom(location) > 100.0))
        }

        // Fencing type checks.
        var fenceTypesToCheck: Byte = 0
        // check with Fences High Accuracy
        if (intersectBound.contains(location.accuracy.toLong())) {
            fenceTypesToCheck = (fenceTypesToCheck.toInt() or 5).toByte() // if location has high accuracy always get high accuracy fences.
        }

        // Without an accurate fix, check Wi-Fi accuracy fences when a Wi-Fi fix has been recorded
        if ((fenceTypesToCheck.toInt() == 0) && (context != null)) {
            // A value above zero means a HIGH-level location time has been recorded.
            val lastRealWifi = LocationTimeTracker.getInstance(context).getLastLocationTime(AccuracyLevel.HIGH)

            // if we have some wifi fences check them
            if (lastRealWifi > 0) {
                // Takes the later of the recorded HIGH time and the last accurate location.
                // Non-automotive use always qualifies; automotive use only when more than 20000 ms
                // have passed. Example: last accurate at 100000 and location at 115000 gives
                // 15000, so an automotive device does not qualify and falls through to low-only
                // checking.
                val lastAccurateFixTime = Math.max(lastRealWifi, lastAccurateTime)
                if ((location.time - lastAccurateFixTime > 20000.0 || !isAutomotive) &&
                    accuracyWiFiRange.contains(location.accuracy.toLong())
                ) {
                    fenceTypesToCheck = (fenceTypesToCheck.toInt() or 6).toByte()
                }
            }
        }

        // Check with Fences Low Accuracy
        if (fenceTypesToCheck.toInt() == 0) {
            fenceTypesToCheck = (fenceTypesToCheck.toInt() or 4).toByte()
        }

        val point = location.point
        // RPA support
        if (fenceTypesToCheck.toInt() and 1 > 0) { // Master Fences High Accuracy.

            // With no recent locations the high-accuracy fences are checked at the point alone.
            if (recentLocations.isEmpty()) {
                SdkLogger.log("Checking high with point: $point", context, true, true)
                hitGeometries = fencesHigh.findIntersecting(point, engineContext) ?: HashSet()
            } else {
                val fSubCollection = GeometryCollection<Geometry>(metrics)
                // The radius is the largest displacement to any recent location, so the circle
                // covers every segment drawn below and narrows the fences those segments are
                // tested against.
                val maxDisplacementFromProjection =
                    recentLocations.map { it.displacementFrom(location) }.maxOrNull() ?: 0.0

                val circle = Circle(point, maxDisplacementFromProjection)
                fencesHigh.findIntersecting(circle, engineContext)?.let {
                    fSubCollection.addAll(
                        it
                    )
                }
                SdkLogger.log("Fences to check for RPA: " + fSubCollection.size(), context, true, true)

                if (fSubCollection.size() > 0) {

                    // One segment runs from each recent location to the current point, so a fence
                    // lying between two updates is caught.
                    val segments = recentLocations.map { loc ->
                        val fromPoint = loc.point
                        SdkLogger.log("Checking high with line: $fromPoint -> $point", context, true, true)
                        LineString(fromPoint, point)
                    }

                    val intersectingGeoms = segments.flatMap { segment ->
                        fSubCollection.findIntersecting(segment, engineContext)
                            ?: emptyList()
                    }

                    // Adds the segment hits to the hit set without repeating geometries already in
                    // it.
                    hitGeometries.addAll(intersectingGeoms.filter { !hitGeometries.contains(it) })
                }
            }

            // Only entries displaced between 0.0 and 5.0 from this location are kept; everything
            // farther away, or at the same spot, is dropped.
            recentLocations = recentLocations.filter { locEntry ->
                locEntry.displacementFrom(location) < 5.0 &&
                        locEntry.displacementFrom(location) > 0.0
            }

            // Removes any entry the same as this location, then appends this location, so the next
            // evaluation draws a segment from it.
            recentLocations = recentLocations.filter { !it.isSameAs(location) } + location
        }

        // Wifi.
        if (fenceTypesToCheck.toInt() and 2 > 0) {
            SdkLogger.log("checking wifi", context, true, true)
            // This result replaces the hit set; because only one bit is ever set, the segment
            // results are never present when this branch runs.
            hitGeometries = fencesHigh.findIntersecting(point, engineContext) ?: HashSet()
        }

        // Low accuracy fences are always checked
        SdkLogger.log("checking low", context, true, true)
        // Low-accuracy fences are queried with findContaining on a circle of radius equal to the
        // accuracy, unlike the intersection queries used for high-accuracy fences.
        val geofenceCircle = Circle(point, location.accuracy.toDouble())
        val hitGeometriesLow = fencesLow.findContaining(geofenceCircle)
        SdkLogger.log(
            "EE evaluateRuleSet(): fTC=" + fenceTypesToCheck +
                " hitGeometriesHigh=" + hitGeometries.size +
                " hitGeometriesLow=" + (hitGeometriesLow?.size?.toString() ?: "null"),
            context,
            true,
            true
        )

        if (hitGeometriesLow != null) {
            hitGeometries.addAll(hitGeometriesLow)
        }

        val sortedHitGeometries =
            sortHitGeometries(location, hitGeometries)

        // Must run before buildFenceRules, because the rule filters evaluated there read hitFences
        // through FenceCriterion.
        collectHitFences(sortedHitGeometries)

        return buildTriggeredRules(
            buildFenceRules(sortedHitGeometries, true),
            location.time,
            location,
            triggerRegisteredFences
        )
    }

    /**
     * Records the update time and returns -1.0 whenever fencesHigh is empty, whichever collection
     * the geometry came from; otherwise returns the point-to-geometry distance.
     */
    private fun distanceTo(locationUpdate: LocationUpdate, geometry: Geometry): Double {
        initLatch.await()
        lastUpdateTime = locationUpdate.time

        if (fencesHigh.size() == 0) {
            return -1.0
        }

        return metrics.distance(locationUpdate.point, geometry)
    }

    /**
     * Sorts Geometries from nearest to farthest.
     *
     * @param hitGeometries Geometries to sort
     * @return an ordered [LinkedHashSet] of [Geometry] from nearest to farthest
     */
    fun sortHitGeometries(
            location: LocationUpdate,
            hitGeometries: Collection<Geometry>
    ): LinkedHashSet<Geometry> {
        // Zero or one geometry needs no distance work.
        if (hitGeometries.isEmpty()) {
            return LinkedHashSet()
        }
        if (hitGeometries.size == 1) {
            return LinkedHashSet(hitGeometries)
        }
        // Keyed by geometry, so duplicates collapse to one entry. Example: distances A=12.0 and
        // B=3.5 sort to B, then A; equal distances keep the map's iteration order, because the
        // sort is stable.
        val geometriesAndDistances = HashMap<Geometry, Double>()
        for (geometry in hitGeometries) {
            val distance = distanceTo(location, geometry)
            geometriesAndDistances[geometry] = distance

            SdkLogger.log(" geometry: $geometry", context, true, true)
            SdkLogger.log(" distance: $distance", context, true, true)
        }
        // toMap keeps the sorted order, so the returned set iterates nearest first.
        val geometriesSortedByDistance =
            geometriesAndDistances.toList()
                .sortedWith(Comparator { (_, value), (_, value2) -> value.compareTo(value2) })
                .toMap()
        val keys = geometriesSortedByDistance.keys
        return LinkedHashSet(keys)
    }

    /**
     * Re-evaluates collections.
     *
     * @param hitBeaconReadings A collection of hit beacon readings
     * @param location          Position that the beacons were received.
     * @param timeStamp         Time of the evaluation.
     */
    fun evaluateBeaconReadings(
        hitBeaconReadings: Collection<BeaconSensorReading>,
        location: LocationUpdate,
        timeStamp: Long,
        executeRegisteredActions: Boolean
    ): ArrayList<Rule> {
        initLatch.await()
        lastUpdateTime = timeStamp

        // Lets zones whose suppression has ended trigger again on this reading.
        removeExpiredZones(timeStamp)

        // Stored before buildBeaconRules, because beacon filters read these readings through
        // BeaconCriterion.
        setBeaconReadings(hitBeaconReadings)
        val triggeredFilterInfo = buildBeaconRules(hitBeaconReadings)
        val triggeredRules =
            buildTriggeredRules(
                triggeredFilterInfo,
                timeStamp,
                location,
                executeRegisteredActions
            )

        return triggeredRules
    }

    /**
     * Asks ruleStore which check-out rules fire at this location. For each of them the zone is
     * added to mrtZones, with an expiry of the suppression time or 24 hours for check-out rules. A
     * null or empty result is returned as it is, and the change timestamp is left alone.
     */
    suspend fun evaluateRuleSet(
        location: LocationUpdate,
        triggerRegisteredFences: Boolean,
        eventsPersistence: EventsDao
    ): ArrayList<Rule>? {

        // build and execute any NON-BEACON rule
        val triggeredRules = ruleStore
            .verifyCheckOut(location, triggerRegisteredFences, eventsPersistence)

        val executionStartTime = Instant.now().toEpochMilli()
        if (triggeredRules.isNullOrEmpty()) {
            return triggeredRules
        }
        for (rule in triggeredRules) {
            var expiresAt = 1000 * RuleUtils.getSuppressionSeconds(rule).toLong() + executionStartTime
            withContext(Dispatchers.IO) {
                if (RuleUtils.isZoneCheckOut(rule)) {
                    expiresAt = executionStartTime + 24 * 60 * 60 * 1000L
                }
                addZoneForMrt(RuleUtils.getZoneId(rule), expiresAt)
            }
        }

        stateCache.evaluateTimestamp(executionStartTime)
        return triggeredRules
    }

    /**
     * Synchronized because the location executor and beacon callbacks can both call it. For each
     * bucket whose zone is enabled and not in mrtZones, it collects the rules and their actions.
     * It may persist check-out state, runs the actions, and adds the zone to mrtZones. Any
     * Throwable is reported, and the rules gathered up to that point are returned.
     */
    @Synchronized
    private fun buildTriggeredRules(
        rulesToNotify: Collection<RuleBucket>,
        timestamp: Long,
        newLocation: LocationUpdate,
        executeRegisteredActions: Boolean
    ): ArrayList<Rule> {

        val triggeredRules = ArrayList<Rule>()
        try {
            for (rule in rulesToNotify) {
                // Every RuleBucket holds rules of one zone, so the first rule gives the zone id
                // used for the disabled and MRT checks.
                val firstTrigger = rule.getRules().first()
                // Skips the whole bucket when its zone is suppressed in mrtZones or disabled.
                if (isTriggerDisabled(RuleUtils.getZoneId(firstTrigger))) continue
                val actions = HashSet<Action>()
                for (triggeredRule in rule.getRules()) {
                    SdkLogger.log("rule triggered " + triggeredRule.name, context, true, true)
                    triggeredRules.add(triggeredRule)
                    actions.addAll(triggeredRule.actions)
                }
                if (actions.size > 0) {
                    // The spatial object comes from the filter added last to the bucket.
                    val filterInfo = rule.getFilters().last()
                    val spatialObject = filterInfo.spatialObject
                    var persisted = false
                    if (RuleUtils.isZoneCheckOut(firstTrigger)) {
                        // Only check-out zones are stored in ruleStore; line-string fences and any
                        // other object type are not, and persisted then tells listeners whether
                        // the state was stored.
                        if (spatialObject is Fence && spatialObject.geometry !is LineString) { // don't persist Lines
                            ruleStore.addCheckoutFence(rule)
                            persisted = true
                        } else if (spatialObject is Beacon) {
                            ruleStore.addCheckoutBeacon(rule)
                            persisted = true
                        }
                    }
                    if (executeRegisteredActions) {
                        notifyZoneTriggered(
                            firstTrigger,
                            actions,
                            spatialObject,
                            filterInfo,
                            persisted,
                            newLocation
                        )
                    }
                    // The same expiry rule as in evaluateRuleSet, measured from the evaluation
                    // timestamp: 30 s of suppression gives timestamp + 30000, while check-out
                    // gives timestamp + 86400000.
                    var duration = 1000L * RuleUtils.getSuppressionSeconds(firstTrigger).toLong()
                    if (RuleUtils.isZoneCheckOut(firstTrigger)) {
                        duration = 24 * 60 * 60 * 1000.toLong()
                    }
                    val expires = timestamp + duration
                    addZoneForMrt(RuleUtils.getZoneId(firstTrigger), expires)
                    // Marks a change once per bucket that had actions.
                    stateCache.evaluateTimestamp(timestamp)
                }
            }
        } catch (e: Throwable) {
            reportCrash(context, e)
        }
        return triggeredRules
    }

    /**
     * Waits for setRules, so the zones and mrtZones it reads are complete.
     */
    private fun isTriggerDisabled(zoneId: String): Boolean {
        initLatch.await()
        return mrtZones.containsKey(zoneId) || !isZoneEnabled(zoneId)
    }

    /**
     * Persists the expiry first, then records it in memory. A StoreException is only logged, so
     * the in-memory entry is made even when the write fails.
     */
    internal fun addZoneForMrt(zoneId: String, expiry: Long) {
        try {
            context?.let { ZoneDatabase.getInstance(it).saveMrtZone(zoneId, expiry) }
        } catch (e: StoreException) {
            SdkLogger.log("Crash addZoneForMRT: " + e.message, context, true, true)
        }
        SdkLogger.log("Adding zone " +
                zoneId +
                " for MRT. Expires at " +
                Instant.ofEpochMilli(expiry), context, true, true)
        mrtZones[zoneId] = expiry
    }

    /**
     * Builds check-in metadata, runs each action, then sends the notification on IO. It broadcasts
     * a zone entry for fences and then tells every registered listener about the beacon or fence
     * check-in.
     */
    private fun notifyZoneTriggered(
        rule: Rule,
        actions: Collection<Action>,
        spatialObjectInfo: ISpatialObject,
        filterInfo: Criterion,
        stateIsPersisted: Boolean,
        newLocation: LocationUpdate
    ) {

        // May be null when the zone id is not in zones.
        val zone = findZoneById(RuleUtils.getZoneId(rule))

        val checkInMetaData = CheckInMetaData()
        checkInMetaData.setZoneInfo(zone)
        checkInMetaData.setLocation(newLocation)
        checkInMetaData.setRuleName(rule.name)

        when (spatialObjectInfo) {
            is Fence -> {
                checkInMetaData.setFence(spatialObjectInfo)
                checkInMetaData.setFenceId(spatialObjectInfo.id)
                checkInMetaData.setApplicationId(spatialObjectInfo.applicationId)
            }
            is Beacon -> {
                // Beacon spatial objects come from buildBeaconRules, whose buckets hold only
                // BeaconFilter entries.
                val beaconFilter = filterInfo as BeaconFilter
                checkInMetaData.setBeacon(spatialObjectInfo)
                checkInMetaData.setProximity(beaconFilter.proximity)
                checkInMetaData.setBeaconId(spatialObjectInfo.id)
            }
        }

        // Extract custom data from off the check-in action
        val checkInAction: ApplicationNotificationAction? = actions.filterIsInstance<ApplicationNotificationAction>().firstOrNull()
        val customData = checkInAction?.customData ?: emptyMap()

        // Throws NoSuchElementException when no action is a ZoneCheckInOutAction;
        // buildTriggeredRules catches it and reports it.
        val zoneAction: ZoneCheckInOutAction = actions.filterIsInstance<ZoneCheckInOutAction>().first()

        // Run every action of the rule
        actions.forEach {
            ActionRunner(context, it).start()
        }

        // Notification sending and event persistence run on the IO dispatcher, apart from the
        // calling thread.
        context?.let { ctx ->
            launch(Dispatchers.IO) { notifyZoneBody(ctx, zoneAction, customData, spatialObjectInfo, filterInfo, newLocation, stateIsPersisted) }
        }

        // Push a zone entry event for the fence
        if (checkInMetaData.fence != null) {
            checkInMetaData.zoneInfo.setCustomData(customData)
            val fenceInfo = FenceInfoConverter.toFenceInfo(checkInMetaData.fence)
            val zoneInfo = checkInMetaData.zoneInfo
            val latLng = LocationInfo(newLocation)
            val entryEvent = ZoneEntryEvent(fenceInfo, zoneInfo, latLng, stateIsPersisted)
            ServiceManagerWorker.getInstance(context).broadcastZoneEntry(entryEvent)
        }

        // Broadcast Fence check in through registered listeners
        ServiceManagerWorker.getInstance(context).notificationListeners.forEach { listener ->
            checkInMetaData.beacon?.let {
                val beacon = BeaconInfoConverter.toBeaconInfo(checkInMetaData.beacon)
                val beaconLocationPoint = checkInMetaData.beacon.location.point
                listener.onCheckIntoBeacon(
                    beacon,
                    checkInMetaData.zoneInfo,
                    LocationInfo(
                        beaconLocationPoint.latitude,
                        beaconLocationPoint.longitude,
                        -1f, -1f,
                        Date().time
                    ),
                    checkInMetaData.proximity,
                    customData,
                    stateIsPersisted
                )
            } ?: listener.onCheckIntoFence(
                FenceInfoConverter.toFenceInfo(checkInMetaData.fence),
                checkInMetaData.zoneInfo,
                LocationInfo(newLocation),
                customData,
                stateIsPersisted
            )
        }
    }

    /**
     * Builds the entry notification and sends it. sendNotification gets the retry scheduler, which
     * it can use for later retries. When check-out state was persisted, the pending event is also
     * stored so a later check-out can use its trigger chain id.
     */
    private suspend fun notifyZoneBody(
        context: Context,
        zoneAction: ZoneCheckInOutAction,
        customData: Map<String, String>,
        spatialObjectInfo: ISpatialObject,
        filterInfo: Criterion,
        newLocation: LocationUpdate,
        stateIsPersisted: Boolean
    ) {

        val serviceManagerWorker = ServiceManagerWorker.getInstance(context)
        // The installation id must be a UUID string; UUID.fromString throws otherwise.
        val installRef = UUID.fromString(serviceManagerWorker.installationId)

        val sdkConfig = SdkPreferences.getInstance(context)
        // Preferences win over manifest metadata; when both are null, !! throws
        // NullPointerException.
        val projectId = sdkConfig.getApiKey() ?: MetaDataReader.getValue("ApiKey", context)!!

        val appInfo = AppInfo.create(context)
        val appState = AppState.load(context)

        val notificationEvent = triggerEventNotification(
            zoneAction,
            customData,
            spatialObjectInfo,
            filterInfo,
            newLocation,
            appInfo,
            appState,
            installRef,
            UUID.fromString(projectId))

        SdkLogger.log("SDK_Zone_Triggered," + notificationEvent.zoneInfo.name + "," + notificationEvent.zoneInfo.id, context, true, true)

        // Same fallback order as the API key: preferences first, then manifest metadata.
        val notificationUrl = sdkConfig.getNotificationUrl() ?: MetaDataReader.getValue("Notification Url", context)!!
        val rainbowApi = ApiClientFactory.createNotificationService(notificationUrl)

        sendNotification(
            notificationEvent,
            eventsPersistence,
            rainbowApi,
            this.retryManager,
            ContextLogger(context))

        if (stateIsPersisted) {
            val zoneInfo = NotificationZoneInfo(UUID.fromString(zoneAction.zoneId), zoneAction.zoneName, customData)
            // Fence events cast every trigger event to FenceEnteredEvent; beacon events take the
            // first one as BeaconDetectedEvent. triggerEventNotification creates a single event of
            // the matching type, so these casts line up.
            val pendingEvent = if (spatialObjectInfo is Fence) {
                PendingEvent.PendingFenceEvent(
                    zoneInfo,
                    notificationEvent.triggerChainId,
                    spatialObjectInfo,
                    notificationEvent.triggerEvents.map { it as TriggerEvent.FenceEnteredEvent }
                )
            } else {
                PendingEvent.PendingBeaconEvent(
                    zoneInfo,
                    notificationEvent.triggerChainId,
                    spatialObjectInfo,
                    notificationEvent.triggerEvents.first() as TriggerEvent.BeaconDetectedEvent
                )
            }
            eventsPersistence.persist(pendingEvent)
        }
    }

    /**
     * Turns one triggering location into an ENTRY notification that holds exactly one trigger
     * event. Each call gets a new random triggerChainId and a retry count of zero.
     */
    internal fun triggerEventNotification(
        action: ZoneCheckInOutAction,
        zoneCustomData: Map<String, String>,
        spatialObject: ISpatialObject,
        filter: Criterion,
        location: LocationUpdate,
        appInfo: AppInfo,
        appState: AppState,
        installRef: UUID,
        projectId: UUID,
        deviceInfo: DeviceInfo = DeviceInfo()
    ): TriggerEventNotification {

        // Longitude is passed before latitude.
        val locationDetails = RealLocationDetails(
            location.point.longitude,
            location.point.latitude,
            location.accuracy,
            Instant.ofEpochMilli(location.time),
            location.altitude,
            location.altitudeAccuracy,
            location.bearing,
            location.speed
        )

        // Anything that is not a Fence is treated as a beacon, and both casts below rely on that.
        val triggerEvent = when (spatialObject) {
            is Fence -> {
                TriggerEvent.FenceEnteredEvent(
                    UUID.fromString(spatialObject.id),
                    spatialObject.name,
                    listOf(locationDetails),
                    appState
                )
            }
            // Beacon otherwise
            else -> {
                val beaconFilter = filter as BeaconFilter
                val beacon = spatialObject as Beacon
                TriggerEvent.BeaconDetectedEvent(
                    UUID.fromString(beacon.id),
                    beacon.name,
                    beaconFilter.proximity,
                    listOf(locationDetails),
                    appState
                )
            }
        }

        val zoneInfo = NotificationZoneInfo(
            UUID.fromString(action.zoneId),
            action.zoneName,
            zoneCustomData
        )

        return TriggerEventNotification(
            NotificationType.ENTRY,
            appInfo,
            listOf(triggerEvent),
            installRef,
            projectId,
            deviceInfo,
            triggerChainId = UUID.randomUUID(),
            zoneInfo = zoneInfo,
            retryCount = 0
        )
    }

    /**
     * Removes entries from memory and from the zone database once timestamp is at or past their
     * expiry. Expiry 1000 at timestamp 1000 is removed. Removing while iterating is allowed on a
     * ConcurrentHashMap.
     */
    private fun removeExpiredZones(timestamp: Long) {
        for (entry in mrtZones.entries) {
            val zoneId = entry.key
            if (timestamp >= entry.value) {
                mrtZones.remove(zoneId)
                ZoneDatabase.getInstance(context).removeMrtZone(zoneId)
            }
        }
    }

    /**
     * Returns the beacons in the given location's vicinity.
     *
     * @param locationUpdate The location
     * @return The found beacons.
     */
    fun findBeaconsNear(locationUpdate: LocationUpdate): HashSet<Beacon> {
        initLatch.await()
        val nearbyBeacons = HashSet<Beacon>()

        val logger = context?.let { ContextLogger(it) }

        // The search radius is accuracy plus the larger of beaconMinRange and accuracy ×
        // beaconAccuracyFactor. Example: accuracy 10, factor 1.5 and minimum 20 give 15 against
        // 20, so 20, and a radius of 30.
        val locationAccuracyFactor = locationUpdate.accuracy * beaconAccuracyFactor
        val minVicinity = beaconMinRange

        val maxVicinity = if (minVicinity > locationAccuracyFactor) minVicinity else locationAccuracyFactor
        // Always check for nearby collections
        val circle = Circle(locationUpdate.point, locationUpdate.accuracy + maxVicinity)
        removeExpiredZones(locationUpdate.time)
        // Beacons are matched to the nearby geometries by equality (==), checking every rule for
        // each geometry.
        beaconGeometries.findIntersecting(circle, logger)?.forEach { geometry ->
            for (rule in rules) {
                val filters = RuleUtils.collectGeoFilters(rule)
                for (filter in filters) {
                    if (filter is BeaconFilter && filter.beacon.geometry == geometry) {
                        nearbyBeacons.add(filter.beacon)
                    }
                }
            }
        }
        return nearbyBeacons
    }

    /**
     * Whether the geometry has no rules or has a rule that can still trigger.
     */
    override fun accept(geometry: Geometry): Boolean {
        val dummyFilterInfo = buildFenceRules(arrayListOf(geometry), false)
        if (dummyFilterInfo.size > 0) {
            val triggered = dummyFilterInfo[0].getRules().toMutableList()
            val iterator = triggered.iterator()
            while (iterator.hasNext()) {
                val rule = iterator.next()
                var shouldRemove = mrtZones.containsKey(RuleUtils.getZoneId(rule))
                if (!shouldRemove) {
                    val criteriaFilters = RuleUtils.collectLeafFilters(rule)
                    shouldRemove =
                            !criteriaFilters.all { it.evaluate(context) }
                }
                if (!shouldRemove) {
                    shouldRemove = !isZoneEnabled(RuleUtils.getZoneId(rule))
                }
                if (shouldRemove) {
                    iterator.remove()
                }
            }
            return triggered.size > 0
        }
        return true
    }

    /**
     * Finds the local fence rules.
     *
     * @param hitGeometries The geometries hit during an evaluation.
     * @return The local found fence rules.
     */
    private fun buildFenceRules(hitGeometries: Collection<Geometry>, evaluateTriggerCriteria: Boolean): ArrayList<RuleBucket> {
        // Groups the rules of the hit geometries by zone id, one RuleBucket per zone. When
        // evaluateTriggerCriteria is true, a rule whose filter evaluates false is skipped for that
        // fence only.
        val triggerEventSets = HashMap<String, RuleBucket>()
        for (hitGeometry in hitGeometries) {
            val rules = rulesMap.getRules(hitGeometry)
            for (rule in rules) {
                val filters = RuleUtils.collectGeoFilters(rule)
                for (filter in filters) {
                    if (filter is FenceFilter && filter.fence.geometry === hitGeometry) {
                        if (evaluateTriggerCriteria) {
                            if (!rule.filter.evaluate(context)) continue
                        }
                        val zoneId = RuleUtils.getZoneId(rule)
                        // Triggers are grouped by zone id, so several rules and fences of one zone
                        // give a single RuleBucket. Its id comes from the first fence matched.
                        var fenceTriggerEvent = triggerEventSets[zoneId]
                        if (fenceTriggerEvent == null) {
                            fenceTriggerEvent = RuleBucket(filter.fence.id)
                        }

                        fenceTriggerEvent.addFilter(filter)
                        fenceTriggerEvent.addRule(rule)

                        fenceTriggerEvent.addSpatialObject(filter.spatialObject)

                        triggerEventSets[zoneId] = fenceTriggerEvent
                    }
                }
            }
        }
        // The buckets come out in HashMap order, not in the nearest-first order of hitGeometries.
        return ArrayList(triggerEventSets.values)
    }

    /**
     * Same zone grouping as buildFenceRules, but each rule filter is always evaluated and beacons
     * are matched by equality.
     */
    private fun buildBeaconRules(hitBeaconReadings: Collection<BeaconSensorReading>): ArrayList<RuleBucket> {

        val beaconTriggerEvents = HashMap<String, RuleBucket>()
        for (beaconReading in hitBeaconReadings) {
            val rules = rulesMap.getRules(beaconReading.beacon)
            for (rule in rules) {
                val filters = RuleUtils.collectGeoFilters(rule)
                for (filter in filters) {
                    if (filter is BeaconFilter && filter.beacon == beaconReading.beacon) {
                        if (rule.filter.evaluate(context)) {
                            val zoneId = RuleUtils.getZoneId(rule)
                            var beaconTriggerEvent = beaconTriggerEvents[zoneId]
                            if (beaconTriggerEvent == null) {
                                beaconTriggerEvent =
                                        RuleBucket(filter.beacon.id)
                            }
                            beaconTriggerEvent.addFilter(filter)
                            beaconTriggerEvent.addRule(rule)

                            beaconTriggerEvent.addSpatialObject(filter.spatialObject)

                            beaconTriggerEvents[zoneId] = beaconTriggerEvent
                        }
                    }
                }
            }
        }
        return ArrayList(beaconTriggerEvents.values)
    }

    /**
     * Linear search; returns the first zone with this id, or null.
     */
    fun findZoneById(id: String): ZoneInfo? {
        return zones.firstOrNull { it.zoneId == id }
    }

    /**
     * Attaches the engine's criterion providers to the filter and its children.
     */
    private fun registerFilterGeometries(filter: RuleFilter) {
        // Groups recurse into their children. Crossing filters receive the time provider only, and
        // their children are not visited here.
        if (filter is FilterGroup) {
            val iterator = filter.filters.iterator()
            while (iterator.hasNext()) {
                registerFilterGeometries(iterator.next())
            }
        } else if (filter is FenceFilter) {
            filter.setCriterionProvider(CriterionKeys.Fences.name, fenceCriterion)
        } else if (filter is BeaconFilter) {
            filter.setCriterionProvider(CriterionKeys.Beacons.name, beaconCriterion)
        } else if (filter is AbstractCrossingFilter) {
            filter.setCriterionProvider(CriterionKeys.Time.name, timeCriterion)
        } else if (filter is TimeFilter) {
            filter.setCriterionProvider(CriterionKeys.Time.name, timeCriterion)
        } else if (filter is TimeRangeFilter) {
            filter.setCriterionProvider(CriterionKeys.Time.name, timeCriterion)
        } else if (filter is TimeScheduleFilter) {
            filter.setCriterionProvider(CriterionKeys.Time.name, timeCriterion)
        } else if (filter is BearingFilter) {
            filter.setCriterionProvider(CriterionKeys.Bearing.name, bearingCriterion)
        } else if (filter is SpeedFilter) {
            filter.setCriterionProvider(CriterionKeys.Speed.name, speedCriterion)
        }
    }


    /**
     * Sets the rules to evaluate against.
     *
     * @param rulesData Geofence zone data.
     */
    fun setRules(rulesData: Set<Rule>) {
        // Waits for any other setRules or reset, then blocks evaluations until finally counts the
        // latch down.
        initLatch.await()
        initLatch = CountDownLatch(1)

        try {
            // Zone ids whose geometry has already been placed in the spatial collections.
            val fenceIgnoreList = ArrayList<String>()
            if (this::eventsPersistence.isInitialized) {
                // Clears stored events on IO while the rest of this method continues; skipped when
                // no context gave a DAO.
                launch(Dispatchers.IO) { setRulesBody() }
            }
            rules = HashSet(rulesData)
            hasBeacons = false
            rulesMap = RuleRegistry()

            fencesHigh.clear()
            fencesLow.clear()
            beaconGeometries.clear()

            // Without a context, beacons are allowed.
            val beaconsAllowed = if (context != null) ControlEngine.getInstance(context).isBluetoothLeAvailable else true

            val ruleIterator = rules.iterator()
            while (ruleIterator.hasNext()) {
                val rule = ruleIterator.next()
                val filter = rule.filter
                // Without Bluetooth LE, a rule whose top filter is a BeaconFilter is dropped, and
                // nested beacon filters are stripped from the others.
                if (!beaconsAllowed) {
                    if (filter is BeaconFilter) {
                        ruleIterator.remove()
                        continue
                    }
                    removeBeaconFilters(filter)
                }
                // Providers and rulesMap entries are added for every rule, including later rules
                // of a zone that is already registered.
                registerFilterGeometries(rule.filter)
                val filters = RuleUtils.collectGeoFilters(rule)
                registerRuleGeometries(filters, rule)

                val zoneId = RuleUtils.getZoneId(rule)
                val ruleName = RuleUtils.getZoneName(rule)

                // register the geometries of each zone only once
                if (fenceIgnoreList.contains(zoneId)) {
                    continue
                }

                // add fences to the registry
                for (filter in filters) {
                    when (filter) {
                        is BeaconFilter -> {
                            if (beaconsAllowed) {
                                beaconGeometries.add(filter.beacon.geometry)
                            }
                        }
                        is FenceFilter -> {
                            val fence = filter.fence
                            val geometry = fence.geometry
                            when (fence.accuracy) {
                                // A fence with no accuracy counts as high accuracy.
                                null, Fence.Accuracy.High -> fencesHigh.add(geometry)
                                Fence.Accuracy.Low -> fencesLow.add(geometry)
                                else -> {
                                }
                            }
                            val geometryText =
                                    GeoJSONHelper.toGeoJson(geometry, zoneId, ruleName)
                            SdkLogger.log("SDK_Fence_Info, \"geometry=$geometryText\"", context, false, true)
                        }
                    }
                }
                fenceIgnoreList.add(zoneId)
            }

            val disabledZoneIds = if (context != null) ZoneDatabase.getInstance(context).disabledZones else ArrayList()

            val tempZones = ArrayList<ZoneInfo>()
            rules.forEach { rule ->

                val zone = RuleUtils.findZoneCheckInOutAction(rule)

                val extraData: Map<String, String> = rule.actions.filterIsInstance<ApplicationNotificationAction>().firstOrNull()?.customData ?: emptyMap()

                val newZoneRules = if (zone != null) {
                    ZoneInfo(
                        zone.zoneId,
                        zone.zoneName,
                        zone.isCheckOut,
                        customData = extraData
                    )
                } else {
                    null
                }

                // Relies on ZoneInfo equality to keep one entry per zone; fences and beacons are
                // taken from the first rule that creates it.
                if (zone != null && newZoneRules != null && !tempZones.contains(newZoneRules)) {

                    for (filter in RuleUtils.collectGeoFilters(rule)) {
                        if (filter is FenceFilter) {
                            val fence = filter.fence
                            val geometryInfo =
                                FenceInfoConverter.toFenceInfo(fence)
                            newZoneRules.addFence(geometryInfo)
                        } else if (filter is BeaconFilter) {
                            val beacon = filter.beacon
                            if (beacon.macAddress != null) {
                                val macAddress = beacon.macAddress
                                // Only beacons with a non-empty MAC address are added to the zone
                                // and set hasBeacons.
                                if (macAddress.length > 0) {
                                    val enrichedBeacon = BeaconInfoConverter.toBeaconInfo(beacon)
                                    newZoneRules.addBeacon(enrichedBeacon)
                                    hasBeacons = true
                                }
                            }
                        }
                    }

                    // Disabled state saved in the zone database carries over to the new zone
                    // objects.
                    if (disabledZoneIds.contains(zone.zoneId)) {
                        newZoneRules.disableZone()
                    }

                    tempZones.add(newZoneRules)
                }
            }

            this.zones = tempZones

            if (context != null) {
                ServiceManagerWorker.getInstance(context).updateZones(tempZones)
                val dataManager = ZoneDatabase.getInstance(context)
                val triggeredZonesFromPersistence = dataManager.mrtZones

                // Restores stored suppression entries, merged into the entries already in memory.
                mrtZones.putAll(triggeredZonesFromPersistence)
            }

            // Runs after zones and collections are rebuilt, so ruleStore gets the final rule set.
            ruleStore.refreshTriggers(rules)

            SdkLogger.log(
                "SDK_Ruleset_End, rules=" + rules.size +
                    " fencesHigh=" + fencesHigh.size() +
                    " fencesLow=" + fencesLow.size(), context, true, true)
        } finally {
            initLatch.countDown()
        }
    }

    private suspend fun setRulesBody() {
        eventsPersistence.clear()
    }

    /**
     * Disables or enables a zone through the sdk.
     * A disabled zone is not triggered by local evaluations; the setting is stored by the data manager.
     *
     * @param zoneId The zone ID to disable.
     * @param shouldDisable Boolean for zone to be enabled/disabled.
     */
    fun setZoneDisabled(zoneId: String, shouldDisable: Boolean) {
        // The in-memory zone and the change timestamp are updated only when the zone is known. The
        // database write below happens in either case.
        val zoneOptionDisable = zones.firstOrNull { it.zoneId == zoneId }
        zoneOptionDisable?.let {
            if (shouldDisable) {
                it.disableZone()
            } else {
                it.enableZone()
            }

            FencesChangeTimestamp.getInstance(context).evaluateTimestamp(Instant.now().toEpochMilli())
        }

        context?.let {
            try {
                if (shouldDisable) {
                    ZoneDatabase.getInstance(it)
                            .addDisabledZone(zoneId)
                } else {
                    ZoneDatabase.getInstance(it)
                            .removeDisabledZone(zoneId)
                }
            } catch (e: StoreException) {
                // A StoreException is only logged, so the in-memory change stays even when the
                // database write fails.
                Log.e(EngineLogTag.tag, "setZoneDisableByApplication(): $e")
            }
        }
    }

    // Populate map with varied rule maps based on the filters assigned to them
    private fun registerRuleGeometries(
        filters: Set<Criterion>,
        rule: Rule
    ) {
        // Fences are keyed by their geometry object and beacons by the beacon itself, matching the
        // keys the build and collect methods look up.
        for (filter in filters) {
            when (filter) {
                is FenceFilter -> {
                    val fence = filter.fence
                    val fenceGeom = fence.geometry
                    rulesMap.addRule(fenceGeom, rule)
                }
                is BeaconFilter -> {
                    val beacon = filter.beacon
                    rulesMap.addRule(beacon, rule)
                }
            }
        }
    }

    private inner class FenceCriterion : CriterionProvider<Set<Fence>> {
        override fun getCriterion(): Set<Fence> {
            // Returns a copy, so a filter cannot change hitFences.
            return hitFences.toSet()
        }
    }

    private inner class TimeCriterion : CriterionProvider<Date> {
        override fun getCriterion(): Date {
            return Date(lastUpdateTime)
        }
    }

    private inner class BeaconCriterion : CriterionProvider<Set<BeaconSensorReading>> {
        override fun getCriterion(): Set<BeaconSensorReading> {
            return hitBeaconReadings
        }
    }

    private inner class BearingCriterion : CriterionProvider<Double> {
        override fun getCriterion(): Double {
            // Reads lastLocationUpdate, so a location or beacon callback must have run before any
            // bearing filter is evaluated; the speed criterion below has the same requirement.
            return lastLocationUpdate.bearing.toDouble()
        }
    }

    private inner class SpeedCriterion : CriterionProvider<Double> {
        override fun getCriterion(): Double {
            return lastLocationUpdate.speed.toDouble()
        }
    }

    companion object {

        /**
         * Volatile, so a newly built engine, or the null written by resetEngine, is seen by other
         * threads.
         */
        @Volatile
        private var blueprintEngine: GeoZoneEngine? = null

        /**
         * Returns the shared engine, creating it on first use.
         *
         * @param context The context.
         * @return The shared engine instance.
         */
        @JvmStatic
        fun getInstance(context: Context?): GeoZoneEngine {
            // Double-checked: only the first caller after creation or reset builds an engine, and
            // the context of later calls is not used.
            return blueprintEngine ?: synchronized(this) {
                blueprintEngine ?: GeoZoneEngine(context).also { blueprintEngine = it }
            }
        }
    }
}
