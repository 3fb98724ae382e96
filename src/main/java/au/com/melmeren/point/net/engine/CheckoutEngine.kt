/*
 * Decides when the device has left check-in fences or lost check-in beacons, and sends exit
 * notifications for them. Buckets are registered through addCheckoutFence and addCheckoutBeacon,
 * and refreshTriggers rebuilds them against the current rule set. For fences, a caller first asks
 * isCheckOutDue, which also advances the timing state, and then calls verifyCheckOut with the
 * location update. verifyCheckOut needs two consecutive misses and, in the foreground, a minimum
 * gap between the accuracy circle and the fence before it checks out. Exits go through
 * fireFenceExit or fireBeaconExit and then checkOutSend, which deletes the pending event, posts
 * the notification and calls the registered listeners. All bucket processing runs under
 * checkOutMutex, and the bucket lists are copy-on-write, so each loop walks a snapshot while
 * buckets are removed during it.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.text.format.DateUtils
import au.com.melmeren.application.model.action.ApplicationNotificationAction
import au.com.melmeren.application.model.filter.impl.BeaconFilter
import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.application.model.indoor.Beacon
import au.com.melmeren.application.model.indoor.BeaconSensorReading
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.point.ApplicationNotificationListener
import au.com.melmeren.point.PointUtils
import au.com.melmeren.point.api.ApiClientFactory
import au.com.melmeren.point.background.NotificationRetryScheduler
import au.com.melmeren.point.background.WorkNotificationRetryScheduler
import au.com.melmeren.point.data.EventsPersistence
import au.com.melmeren.point.data.RainbowNotificationsDb
import au.com.melmeren.point.data.sendNotification
import au.com.melmeren.point.model.DeviceInfo
import au.com.melmeren.point.model.NotificationType
import au.com.melmeren.point.model.PendingEvent
import au.com.melmeren.point.model.RealLocationDetails
import au.com.melmeren.point.model.TriggerEvent
import au.com.melmeren.point.model.TriggerEventNotification
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import au.com.melmeren.point.net.engine.util.FenceInfoConverter
import au.com.melmeren.process.geo.metrics.PlanarMetric
import au.com.melmeren.ruleEngine.model.filter.Criterion
import au.com.melmeren.ruleEngine.model.rule.Rule
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.threeten.bp.Instant

/**
 * Manages the logic for checkout events. The CheckoutEngine holds lists of checkOut fences and beacons and checks the
 * location updates to see if the user has exited a fence. If the user has exited the fence, an exit notification is
 * triggered after checking that they have moved far enough away from the fence to ensure that the exit is not an
 * erroneous result of inaccurate geo-fencing.
 *
 */
class CheckoutEngine private constructor(private val context: Context?) : CoroutineScope {

    /**
     * Fence buckets waiting for check-out. Because the list is copy-on-write, removing a bucket
     * inside a for loop does not disturb that loop's iteration.
     */
    private val checkOutFences = CopyOnWriteArrayList<RuleBucket>()

    /**
     * Beacon buckets waiting for check-out, handled by onBeaconsLost and refreshTriggers.
     */
    private val checkOutBeacons = CopyOnWriteArrayList<RuleBucket>()

    /**
     * Time mark from which isCheckOutDue measures the minimum interval. updateCheckoutState moves
     * it to the fix time.
     */
    private var lastCheckOutTime: Long = 0
    /**
     * Counts accurate fixes since the last reset. Every second one moves lastCheckOutTime and sets
     * this count back to 0.
     */
    private var consecutiveAccurateFixes = 0
    /**
     * Accepted accuracy values run from 0 to the remote triggeringOnGpsAccuracyThreshold. The
     * accuracy is truncated to Long before it is tested.
     */
    private val accuracyRange: BDValueRange

    // Map containing the number of check out trigger attempts for each fence
    private val fenceAttemptCounts = LinkedHashMap<Criterion, Int>()

    // Mutex guarding the checkout processing of checkOutFences/checkOutBeacons
    private val checkOutMutex = Mutex()

    /**
     * Parent job of every coroutine launched by this engine. reset() cancels it.
     */
    private val coroutineJob: Job = Job()

    /**
     * Coroutines started with launch from this scope have no dispatcher of their own, so
     * refreshTriggers names Dispatchers.IO itself.
     */
    override val coroutineContext: CoroutineContext
        get() = coroutineJob

    /**
     * Process-wide single instance, created lazily.
     */
    companion object {
        @Volatile
        private var instance: CheckoutEngine? = null

        @JvmStatic
        fun getInstance(context: Context?): CheckoutEngine {
            // Double-checked locking, made sound by the @Volatile field. The context is used only
            // by the call that creates the instance, and later calls ignore their argument.
            return instance ?: synchronized(this) {
                instance ?: CheckoutEngine(context).also { instance = it }
            }
        }
    }

    /**
     * The four lateinit fields below are assigned only when a context is present. Paths that use
     * them either return early on a null context or skip the call.
     */
    private lateinit var projectId: String
    private lateinit var eventsPersistence: EventsPersistence
    private lateinit var serviceManagerWorker: ServiceManagerWorker
    private lateinit var retryManager: NotificationRetryScheduler

    init {
        // Remote config is read once here for the accuracy threshold. The checkout interval and
        // distance settings are read again at each use.
        val config = ControlEngine.getInstance(context).getRemoteConfig()
        val triggerThreshold = config.triggeringOnGpsAccuracyThreshold

        // When the context is null, this branch is skipped and isLocationAllowed returns true, so
        // the engine can still evaluate fences. fireFenceExit and fireBeaconExit then return
        // before building any notification.
        if (context != null) {
            // If no API key is stored, the value comes from PointUtils.broadcastNotFoundError.
            projectId = SdkPreferences.getInstance(context)
                    .getApiKey()
                    ?: PointUtils.broadcastNotFoundError("ApiKey", context)
            eventsPersistence = RainbowNotificationsDb.getDatabase(context).appStateDao()
            serviceManagerWorker = ServiceManagerWorker.getInstance(context)
            retryManager = WorkNotificationRetryScheduler(context)
        }

        accuracyRange = BDValueRange.of(0, triggerThreshold.toLong())

        // Both lists are always empty at this point, so this line only marks that construction
        // happened.
        SdkLogger.log("COE initCheckoutRecords(): checkOutFences=" + checkOutFences.size +
                " checkOutBeacons=" + checkOutBeacons.size, context, false, true)

    }

    /**
     * The remote checkoutTimeAccuracy is in seconds and is turned into milliseconds, so 45 gives
     * 45000.0. If reading the config throws, the value is 60000.0, which is one minute.
     */
    private val minCheckOutIntervalMillis: Double get() = try {
        ControlEngine.getInstance(context).getRemoteConfig().checkoutTimeAccuracy* 1000
    } catch (e: Exception) {
        // default value
        60000.0
    }

    private fun isLocationAllowed(): Boolean {
        // A null context counts as allowed. Otherwise the location service must permit the HIGH
        // scan level.
        return context == null || LocationJobService.getInstance(context).isScanLevelAllowed(ScanLevel.HIGH)
    }

    /**
     * Cancels running coroutines, including a refreshTriggers pass in progress, and drops all
     * buckets and attempt counts. Setting instance to null makes the next getInstance build a
     * fresh engine with a new Job.
     */
    fun reset() {
        coroutineContext.cancel()
        checkOutFences.clear()
        checkOutBeacons.clear()
        fenceAttemptCounts.clear()
        instance = null
    }

    /**
     * The bucket is added as given. Its filters, rules and spatial objects are filled or replaced
     * later by refreshTriggers.
     */
    internal fun addCheckoutFence(zoneTrigger: RuleBucket) {
        SdkLogger.log("COE addCheckoutFence()", context, false, true)

        checkOutFences.add(zoneTrigger)
    }

    internal fun addCheckoutBeacon(zoneTrigger: RuleBucket) {
        SdkLogger.log("COE addCheckoutBeacon()", context, false, true)

        checkOutBeacons.add(zoneTrigger)
    }

    /**
     * Checks if any rules have been violated. Should be called for each new
     * [LocationUpdate] to determine if a fence needs to be checked out.
     *
     *
     * If any fences are checked out, the appropriate exit event will be logged with the location
     * and an [ApplicationNotificationListener.onCheckedOutFromFence] callback is triggered.
     *
     * @param update Location update containing location information for use in the rule violation verification algorithm.
     * @return A Collection of [Rule]s that have been checked out
     */
    suspend fun verifyCheckOut(update: LocationUpdate, isForeground: Boolean, persistence: EventsPersistence): ArrayList<Rule> {
        // Stays empty when nothing is checked out, which is also the result of each early return.
        val passedRules = ArrayList<Rule>()

        SdkLogger.log("COE verifyCheckOut(): fences in checkout: " + checkOutFences.size, context, false, true)

        // With no fences or without HIGH-level location permission, nothing is evaluated and
        // attempt counts stay as they are.
        if (checkOutFences.isEmpty() || !isLocationAllowed())
            return passedRules
        // A fix whose accuracy falls outside accuracyRange is ignored completely. It neither
        // raises nor resets any fence's attempt count.
        if (!accuracyRange.contains(update.accuracy.toLong())) run {
            return passedRules
        }

        // the checkout test is much stricter than the ordinary test: rather than just intersecting
        // the fences, we will treat them as the whole circle formed by the accuracy
        val circleFromLocation = Circle(update.point, update.accuracy.toDouble())

        // The accuracy circle becomes the trigger range. A fence counts as intersected if any part
        // of that circle touches it.
        return verifyFenceCheckout(update, circleFromLocation, isForeground, persistence)
    }

    /**
     * Checks if [CheckoutEngine.verifyCheckOut] needs to be called. This check
     * should always be performed before calling [CheckoutEngine.verifyCheckOut], as it
     * manages any necessary prerequisites.
     *
     * @return true If the checkOutFence needs to be checked, otherwise false.
     */
    fun isCheckOutDue(location: LocationUpdate): Boolean {
        // Runs before the check and may move lastCheckOutTime to this fix's time. When that
        // happens the elapsed time is 0 and this call returns false.
        updateCheckoutState(location)

        // Example: with the interval at 60000 ms, lastCheckOutTime at 1000000 and a fix at
        // 1070000, the difference of 70000 makes the check due, provided there is at least one
        // fence.
        return checkOutFences.isNotEmpty() &&
                location.time - lastCheckOutTime >= minCheckOutIntervalMillis
    }

    /**
     * Checks out every complete beacon bucket whose beacon is among the lost readings. It returns
     * the rules of those buckets whether or not an exit notification is sent.
     */
    suspend fun onBeaconsLost(beacons: Collection<BeaconSensorReading>, realLocation: Location, persistence: EventsPersistence): ArrayList<Rule> {
        SdkLogger.log("COE onBeaconsLost(): beacons in checkout: " + checkOutBeacons.size, context, false, true)
        val satisfiedRules = ArrayList<Rule>()
        // Pending events are loaded on the IO dispatcher before the lock is taken. They are
        // matched against the beacon by equality of the spatial object.
        val pendingBeaconEvents = withContext(Dispatchers.IO) { persistence.getPendingBeaconEvents() }

        checkOutMutex.withLock {
            for (triggers in checkOutBeacons) {
                if (!triggers.isComplete()) {
                    continue
                }

                // The first filter is cast to BeaconFilter, so every beacon bucket is expected to
                // hold a BeaconFilter first.
                val beacon = triggers.getFilters().iterator().next().let { (it as BeaconFilter).beacon }
                if (!beacons.any { b -> b.beacon == beacon }) {
                    continue
                }
                SdkLogger.log("SDK_Beacon_Checkout," + beacon.name + "," + beacon.macAddress, context, false, true)
                // The rules are reported even when no pending event exists. In that case only the
                // bucket is dropped.
                satisfiedRules.addAll(triggers.getRules())
                val beaconEvent = pendingBeaconEvents.firstOrNull { it.spatialObject == beacon }
                if (beaconEvent != null) {
                    // The platform Location is wrapped so that the exit point carries its
                    // coordinates, accuracy and time.
                    fireBeaconExit(rule = triggers, location = LocationUpdate(realLocation), pendingEvent = beaconEvent)
                }
                // Removing the bucket means the same beacon can't check out twice.
                checkOutBeacons.remove(triggers)
            }
        }
        return satisfiedRules
    }


    /**
     * Applies the two-miss rule to each complete fence bucket. A fence is checked out only on its
     * second or later consecutive miss, and in the foreground only when the accuracy circle is far
     * enough from the fence.
     */
    private suspend fun verifyFenceCheckout(update: LocationUpdate, triggerRange: Circle, isForeground: Boolean, persistence: EventsPersistence): ArrayList<Rule> {
        val triggeredRules = ArrayList<Rule>()
        checkOutMutex.withLock {
            // Read once per pass, inside the lock, so it matches the bucket set that is about to
            // be walked.
            val pendingFenceEvents = withContext(Dispatchers.IO) {
                val t = persistence.getPendingFenceEvents()
                t
            }

            for (rule in checkOutFences) {
                if(!rule.isComplete()) {
                    continue
                }
                // The first filter is the bucket's criterion and the key in fenceAttemptCounts. It
                // is cast to FenceFilter below, so fence buckets must hold a FenceFilter first.
                val criterion = rule.getFilters().iterator().next() as Criterion?
                val spatialObject = rule.getSpatialObjects().iterator().next() as ISpatialObject

                val geometry = spatialObject.geometry
                val planarMetric = PlanarMetric()
                val success = planarMetric.intersects(geometry, triggerRange)

                val fence = (criterion as FenceFilter).fence

                SdkLogger.log("COE is Intersecting: " + (fence).name + " => " + success, context, false, true)

                if (success) {
                    // Any overlap sets the miss count back to 0, so misses only count while they
                    // come in an unbroken run.
                    fenceAttemptCounts[criterion] = 0
                    continue
                }

                // the location and fence do not intersect, so we should record that
                // and check for failures
                val prevVal = fenceAttemptCounts[criterion]
                // A fence with no entry yet starts from 0, so its first miss stores 1.
                var numAttempts = prevVal ?: 0
                fenceAttemptCounts[criterion] = ++numAttempts

                SdkLogger.log("COE Fence attempt count: " + fenceAttemptCounts[criterion], context, false, true)

                // Example: a miss after a stored count of 1 becomes 2 and goes on to the distance
                // test, while a first miss stops at 1.
                if (numAttempts >= 2) {
                    val controlConfig = ControlEngine.getInstance(context).getRemoteConfig()

                    val minSafeDistance = controlConfig.checkoutDistanceAccuracy
                    // distance between the accuracy circle and the fence; the required distance is at least minSafeDistance
                    val distance = planarMetric.distance(triggerRange, geometry)
                    // The required gap is the larger of the remote setting and four times the
                    // accuracy radius. With a 30 m radius and a 100 m setting, the circle must be
                    // at least 120 m from the fence.
                    val minDistanceForCheckout = minSafeDistance.coerceAtLeast(4.0 * triggerRange.radius)
                    SdkLogger.log("COE minDistanceForCheckout: $minDistanceForCheckout", context, false, true)

                    // the distance requirement only applies when isForeground is set
                    if (distance >= minDistanceForCheckout || !isForeground) {
                        SdkLogger.log("SDK_Fence_Checkout," + fence.name + "," + fence.id + ","
                                + minDistanceForCheckout + "," + distance, context, false, true)
                        // Rules are returned for background checkouts too, but only a foreground
                        // checkout sends an exit for a matching pending event.
                        triggeredRules.addAll(rule.getRules())

                        if (isForeground){
                            val pendingFenceEvent = pendingFenceEvents.firstOrNull { it.spatialObject == spatialObject as Fence }
                            if (pendingFenceEvent != null) {
                                fireFenceExit(
                                    rule = rule,
                                    location = update,
                                    pendingEvent = pendingFenceEvent,
                                    distance = distance,
                                    minimumDistance = minDistanceForCheckout
                                )
                            }
                        }
                        // The bucket and its count are dropped, so this fence is not evaluated
                        // again until refreshTriggers or addCheckoutFence gives it back.
                        fenceAttemptCounts.remove(criterion) // clean up tracking memory
                        checkOutFences.remove(rule)
                    } else {
                        // Too close: the count restarts at 0, so two more consecutive misses are
                        // needed before the distance is tested again.
                        fenceAttemptCounts[criterion] = 0
                    }
                }
            }
        }
        return triggeredRules
    }

    /**
     * Distances stay at -1.0 when the call comes from checkOutFence, which has no distance
     * measurement.
     */
    private suspend fun fireFenceExit(rule: RuleBucket, location: LocationUpdate, pendingEvent: PendingEvent.PendingFenceEvent, distance: Double = -1.0, minimumDistance: Double = -1.0) {
        if (context == null) {
            return
        }
        SdkLogger.log("Firing checkout for $pendingEvent", context, true, true)
        // Create check out estimate of current location
        val exitPoint = RealLocationDetails(
                location.point.longitude,
                location.point.latitude,
                location.accuracy,
                Instant.ofEpochMilli(location.time),
                location.altitude, location.altitudeAccuracy,
                location.bearing, location.speed)

        // Instant when we fired the checkout notification
        val checkoutTime = Instant.now()
        // Instant of the last fence entry event
        val entryTime = pendingEvent.fenceEntryEvents.last().eventTime

        // Dwell time runs from the most recent entry event to now. last() throws if
        // fenceEntryEvents is empty.
        val elapsedMillis = (checkoutTime.toEpochMilli()) - entryTime.toEpochMilli()
        val fence = pendingEvent.spatialObject as Fence
        // The fence id must parse as a UUID, or UUID.fromString throws IllegalArgumentException.
        val fenceExitedEvent = TriggerEvent.FenceExitedEvent(fence.id.let { UUID.fromString(it) },
                fence.name,
                distance,
                minimumDistance,
                elapsedMillis,
                listOf(exitPoint),
                applicationState = AppState.load(context))

        // The event chain is all stored entry events followed by this exit. The chain id and zone
        // info are taken from the pending event.
        val notification = TriggerEventNotification(
                notificationType = NotificationType.EXIT,
                appInfo = AppInfo.create(context),
                triggerEvents = pendingEvent.fenceEntryEvents + fenceExitedEvent,
                installRef = UUID.fromString(serviceManagerWorker.installationId),
                projectId = UUID.fromString(projectId),
                deviceInfo = DeviceInfo(),
                triggerChainId = pendingEvent.triggerChainId,
                zoneInfo = pendingEvent.zoneInfo,
                retryCount = 0
        )

        // The pending event is deleted before listeners run, so it can't match again later.
        checkOutSend(notification, pendingEvent, context)

        if (rule.isComplete()) {

            val pointSdk = GeoZoneEngine.getInstance(context)
            val zoneId = pendingEvent.zoneInfo.id.toString()
            val zone = pointSdk.findZoneById(zoneId)
            // Whole minutes, truncated. For example, 150000 ms is 2.5 minutes, which gives 2.
            val dwellMinutes = (elapsedMillis.toDouble() / 60000).toInt()
            val actions: MutableList<ApplicationNotificationAction> = arrayListOf()
            // Only rules with a notification action produce callbacks. A bucket with no such
            // action sends the notification but notifies no listener.
            rule.getRules().forEach {
                val action = RuleUtils.findNotificationAction(it)
                if (action != null) {
                    actions.add(action)
                }
            }
            // Every listener is called once for each action. The zone exit broadcast also runs
            // once per action, and only when the zone id resolves.
            actions.forEach { action ->
                serviceManagerWorker.notificationListeners.forEach {
                    it.onCheckedOutFromFence(FenceInfoConverter.toFenceInfo(fence), zone, dwellMinutes, action.customData)
                }

                if (zone != null) {
                    // The zone's custom data is replaced with the pending event's zone info before
                    // the broadcast.
                    zone.setCustomData(notification.zoneInfo.customData)
                    serviceManagerWorker.broadcastZoneExit(ZoneExitEvent(FenceInfoConverter.toFenceInfo(fence), zone, dwellMinutes))
                }
            }
        }
    }

    /**
     * Follows the same steps as fireFenceExit but for beacons. The chain is just the detection and
     * the lost event, and no zone exit broadcast is sent.
     */
    private suspend fun fireBeaconExit(rule: RuleBucket, location: LocationUpdate, pendingEvent: PendingEvent.PendingBeaconEvent) {
        if (context == null) {
            return
        }
        // Create check out estimate of current location
        val exitPoint = RealLocationDetails(
                location.point.longitude,
                location.point.latitude,
                location.accuracy,
                Instant.ofEpochMilli(location.time),
                location.altitude, location.altitudeAccuracy,
                location.bearing, location.speed)

        // Instant when we fired the checkout notification
        val checkoutTime: Instant
        // Instant when the beacon was detected
        val detectedTime: Instant
        checkoutTime = Instant.ofEpochMilli(System.currentTimeMillis())
        detectedTime = pendingEvent.beaconDetected.eventTime

        // Measured from the detection time, not from an entry event. dwellMinutes below truncates
        // it the same way as for fences.
        val elapsedMillis = (checkoutTime.toEpochMilli()) - detectedTime.toEpochMilli()

        val beacon = pendingEvent.spatialObject as Beacon
        // beacon.id must parse as a UUID. The proximity reported is the one recorded at detection
        // time.
        val beaconExitedEvent = TriggerEvent.BeaconLostEvent(
            beacon.id.let { UUID.fromString(it) },
                beacon.name,
                pendingEvent.beaconDetected.proximity,
                elapsedMillis,
                listOf(exitPoint),
                applicationState = AppState.load(context)
        )

        val notification = TriggerEventNotification(notificationType = NotificationType.EXIT,
                appInfo = AppInfo.create(context),
                triggerEvents = listOf(pendingEvent.beaconDetected, beaconExitedEvent),
                installRef = UUID.fromString(serviceManagerWorker.installationId),
                projectId = UUID.fromString(projectId),
                deviceInfo = DeviceInfo(),
                triggerChainId = pendingEvent.triggerChainId,
                zoneInfo = pendingEvent.zoneInfo,
                retryCount = 0)

        checkOutSend(notification, pendingEvent, context)

        if (rule.isComplete()) {

            val pointSdk = GeoZoneEngine.getInstance(context)
            val zoneId = pendingEvent.zoneInfo.id.toString()
            val zone = pointSdk.findZoneById(zoneId)
            val beaconInfo = BeaconInfoConverter.toBeaconInfo(beacon)
            val dwellMinutes = (elapsedMillis.toDouble() / 60000).toInt()
            val actions: MutableList<ApplicationNotificationAction> = arrayListOf()
            rule.getRules().forEach {
                val action = RuleUtils.findNotificationAction(it)
                if (action != null) {
                    actions.add(action)
                }
            }
            actions.forEach { action ->
                serviceManagerWorker.notificationListeners.forEach {
                    it.onCheckedOutFromBeacon(beaconInfo, zone, dwellMinutes, action.customData)
                }
            }
        }
    }

    /**
     * Runs on the IO dispatcher. It uses the engine's own eventsPersistence, set in init, and not
     * the persistence passed into verifyCheckOut or onBeaconsLost.
     */
    private suspend fun checkOutSend(notification: TriggerEventNotification, event: PendingEvent, context: Context) {
        withContext(Dispatchers.IO) {
            // The service endpoint is read from preferences on every send. If none is stored, the
            // value comes from PointUtils.broadcastNotFoundError.
            val notificationUrl = SdkPreferences.getInstance(context)
                    .getNotificationUrl()
                    ?: PointUtils.broadcastNotFoundError("Notification Url", context)
            val apiClient = ApiClientFactory.createNotificationService(notificationUrl)
            SdkLogger.log("Deleting PendingEvent: $event", context, true, true)
            eventsPersistence.deletePendingEvent(event)
            // sendNotification is given the persistence and retryManager together with the
            // notification and the API client.
            sendNotification(notification, eventsPersistence, apiClient, retryManager, ContextLogger(context))
        }
    }

    /**
     * Keeps the timing state for isCheckOutDue. Without permission the accurate-fix run is broken,
     * and with no fences the time mark follows each fix.
     */
    private fun updateCheckoutState(update: LocationUpdate) {
        if (!isLocationAllowed()) {
            consecutiveAccurateFixes = 0
            return
        }

        if (checkOutFences.isEmpty()) {
            lastCheckOutTime = update.time
            consecutiveAccurateFixes = 0
        } else if (accuracyRange.contains(update.accuracy.toLong())) {
            consecutiveAccurateFixes += 1
            if (consecutiveAccurateFixes >= 2) {
                lastCheckOutTime = update.time
                consecutiveAccurateFixes = 0
            }
        }
    }

    /**
     * Rebuilds every bucket from the given rules. Buckets that no longer match any rule are
     * checked out and removed.
     */
    fun refreshTriggers(rules: Set<Rule>) {
        if (checkOutFences.isEmpty() && checkOutBeacons.isEmpty()) return

        // Launched on the engine's Job, so reset() cancels it mid-run.
        launch(Dispatchers.IO) { checkOutMutex.withLock {
            // Spatial objects are kept from before clear(), so pending events of dropped buckets
            // still match below.
            val spatialObjects = (checkOutFences + checkOutBeacons).associateWith { it.getSpatialObjects() }
            // Clearing first means a bucket stays complete only if some rule in the set registers
            // into it again below.
            for (fence in checkOutFences) {
                fence.clear()
            }

            for (beacon in checkOutBeacons) {
                beacon.clear()
            }

            // No IO dispatch is needed here because the whole block already runs on
            // Dispatchers.IO. A null context means eventsPersistence was never set, so empty lists
            // are used.
            val pendingFenceEvents = if (context != null) eventsPersistence.getPendingFenceEvents() else emptyList()
            val pendingBeaconEvents = if (context != null) eventsPersistence.getPendingBeaconEvents() else emptyList()

            for (rule in rules) {
                for (criteria in RuleUtils.collectGeoFilters(rule)) {
                    if (criteria is FenceFilter) {
                        // Buckets are matched by their ruleId against the fence id, so one
                        // criterion can fill several buckets with the same id.
                        val checkOutTriggers = checkOutFences.filter { trigger -> trigger.ruleId == criteria.fence.id }
                        for (trigger in checkOutTriggers) {
                            registerTrigger(trigger, rule, criteria)
                        }
                    }

                    if (criteria is BeaconFilter) {
                        val checkOutTriggers = checkOutBeacons.filter { trigger -> trigger.ruleId == criteria.beacon.id }
                        for (trigger in checkOutTriggers) {
                            registerTrigger(trigger, rule, criteria)
                        }
                    }
                }
            }

            // get rid of the invalid triggers and check out the fences
            val iterFences = checkOutFences.iterator()
            // The copy-on-write iterator is a snapshot, so remove on the list does not affect this
            // loop. That is why list.remove is used rather than iterator.remove.
            while (iterFences.hasNext()) {
                val trigger = iterFences.next()
                if (!trigger.isComplete()) {
                    // this trigger has been removed, it needs checking out
                    val eventFence = pendingFenceEvents.firstOrNull { spatialObjects[trigger]?.contains(it.spatialObject) == true }
                    if (eventFence != null) {
                        // Fires an exit from the last known location, only when a pending event
                        // matches one of the bucket's former spatial objects.
                        checkOutFence(trigger, eventFence)
                    }
                    // Removed even when no pending event matched or no exit could be fired.
                    checkOutFences.remove(trigger)
                }
            }

            val iterBeacons = checkOutBeacons.iterator()

            while (iterBeacons.hasNext()) {
                val trigger = iterBeacons.next()
                if (!trigger.isComplete()) {
                    val eventBeacon = pendingBeaconEvents.firstOrNull { spatialObjects[trigger]?.contains(it.spatialObject) == true }
                    if (eventBeacon != null) {
                        checkOutBeacon(trigger, eventBeacon)
                    }
                    checkOutBeacons.remove(trigger)
                }
            }
        } }
    }

    /**
     * Does nothing without a context or without a passive last known location. A SecurityException
     * is swallowed, so the bucket is still removed and the pending event stays stored.
     */
    private suspend fun checkOutFence(trigger: RuleBucket, event: PendingEvent.PendingFenceEvent) {
        val context = context ?: return
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)?.let { location ->
                val update = LocationUpdate(location)
                // only check out entries from the last 24 hours
                if (update.time - event.fenceEntryEvents.last().eventTime.toEpochMilli() < DateUtils.DAY_IN_MILLIS) {
                    fireFenceExit(trigger, update, event)
                }
            }
        } catch (e: SecurityException) {
            // ignored: location access not permitted
        }
    }

    /**
     * Uses the same passive-location approach and 24-hour window as checkOutFence, measured from
     * the beacon detection time instead of the last entry.
     */
    private suspend fun checkOutBeacon(trigger: RuleBucket, event: PendingEvent.PendingBeaconEvent) {
        val context = context ?: return
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)?.let { location ->
                val update = LocationUpdate(location)
                // only check out detections from the last 24 hours
                if (update.time - event.beaconDetected.eventTime.toEpochMilli() < DateUtils.DAY_IN_MILLIS) {
                    fireBeaconExit(trigger, update, event)
                }
            }
        } catch (e: SecurityException) {
            // ignored: location access not permitted
        }
    }

    /**
     * Filter, rule and the criterion's spatial object are added together. A bucket therefore
     * regains everything that isComplete and the check-out paths read from it.
     */
    private fun registerTrigger(trigger: RuleBucket, rule: Rule, criteria: Criterion) {
        trigger.addFilter(criteria)
        trigger.addRule(rule)
        trigger.addSpatialObject(criteria.spatialObject)
    }
}
