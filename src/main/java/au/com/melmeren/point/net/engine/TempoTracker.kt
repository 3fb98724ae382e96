/*
 * Runs one tempo tracking session at a time. startTracking sets state to Tracking, asks for
 * periodic location updates and arms an expiry timer. Fixes from onLocationResult are filtered by
 * validateLocation, and accepted ones become update events that sendTempoEvent posts tagged with
 * the session uuid. stopTracking posts a stop event, removes the callback, cancels the timer and
 * resets state. Every path after startTracking returns early when no session is active.
 */
package au.com.melmeren.point.net.engine

import android.location.Location
import android.os.Build

import au.com.melmeren.point.BDTempoError
import au.com.melmeren.point.TempoAlreadyInProgressError
import au.com.melmeren.point.TempoInvalidDestinationIdError
import au.com.melmeren.point.api.ApiClient
import au.com.melmeren.point.background.DispatcherProvider
import au.com.melmeren.point.data.postNotification
import au.com.melmeren.point.model.NotificationType
import au.com.melmeren.point.model.RealLocationDetails
import au.com.melmeren.point.model.TempoEventNotification
import au.com.melmeren.point.model.TriggerEvent

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

import java.util.UUID

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.threeten.bp.Instant

/**
 * Manages location subscription for tempo updates
 */
internal class TempoTracker @JvmOverloads constructor(
    private val tempoManager: LocationUpdateRequester,
    private val installRef: UUID,
    private val projectId: String,
    private val appData: AppInfoSource,
    private val notificationService: ApiClient,
    private val logger: Logger,
    private val errorReporter: ErrorCallback,
    private val tempoWindow: Long,
    private val expirySeconds: Long,
    private val dispatchers: DispatcherProvider = DispatcherProvider()
): LocationCallback(), CoroutineScope {

    /**
     * Epoch-ms time of the last fix turned into an update, set only by buildTempoUpdate; starting
     * at 0 lets the first fix pass the interval check.
     */
    private var lastFixTime = 0L
    private var trackingJob: Job? = null
    /**
     * A bare Job with no dispatcher, so launch calls that name none, as in onLocationResult, run
     * on Dispatchers.Default.
     */
    override val coroutineContext: CoroutineContext = Job()

    // Minimum time between accepted location fixes, in milliseconds
    private val minIntervalMs = tempoWindow / 3 * 2 * 1000

    /** Represents the current state of the tracker */
    private var state: TrackingEvent = TrackingEvent.Stop

    /**
     * Only the batch's most recent location is handled; a null lastLocation is ignored.
     */
    override fun onLocationResult(locations: LocationResult) {
        launch { locations.lastLocation?.let { handleLocation(it) } }
    }

    fun startTracking(destinationId: String, listener: TempoServiceStatusListener) {
        // A second start while a session is active is rejected through the listener and leaves the
        // running session untouched.
        if (state is TrackingEvent.Tracking) {
            listener.onTempoResult(TempoAlreadyInProgressError())
            return
        }
        state = TrackingEvent.Tracking(destinationId)

        //Start requesting regular location updates
        tempoManager.requestLocationUpdates(this, tempoWindow / 4)
        listener.onTempoResult(null)
        // Ends the session after expirySeconds even if no fix arrives.
        trackingJob = launch(dispatchers.defaultDispatcher) {
            delay(expirySeconds * 1000)
            stopTracking(TriggerEvent.TempoStopEvent.StopReason.EXPIRED)
        }
    }

    internal suspend fun buildTempoUpdate(location: Location, destinationId: String): TriggerEvent.TempoUpdateEvent {

        // Vertical accuracy is read only on API 26 and above; older devices send 0f.
        val realLocationDetails = RealLocationDetails(
            location.longitude,
            location.latitude,
            location.accuracy,
            Instant.ofEpochMilli(location.time),
            location.altitude,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) location.verticalAccuracyMeters else 0f,
            location.bearing,
            location.speed)

        // Recorded before sending, so the next interval check measures from this fix.
        lastFixTime = location.time

        val appState = appData.fetchAppState()
        return TriggerEvent.TempoUpdateEvent(destinationId, listOf(realLocationDetails), appState)
    }

    internal suspend fun sendTempoEvent(event: TriggerEvent, tracking: TrackingEvent.Tracking) {
        // UUID.fromString throws IllegalArgumentException if projectId is not in UUID form.
        val updateMessage = TempoEventNotification(NotificationType.TEMPO,
            appData.getAppInfo(), listOf(event), installRef, appData.getDeviceInfo(), UUID.fromString(projectId), triggerChainId = tracking.uuid)

        val notificationSendStatus = postNotification(updateMessage,notificationService,logger)
        if (isTempoUpdateNotFound(notificationSendStatus, event.eventType)) {
            stopTracking(TriggerEvent.TempoStopEvent.StopReason.INVALID_DESTINATION_ID)
        }
    }

    suspend fun stopTracking(reason: TriggerEvent.TempoStopEvent.StopReason) {
        withContext (dispatchers.ioDispatcher) {

            // Returns early once stopped, so a late timer or expired fix after stopping does
            // nothing.
            val tracking = state as? TrackingEvent.Tracking ?: return@withContext

            logger.log("StopTracking: $reason")

            withContext(dispatchers.ioDispatcher) {
                when (reason) {
                    // Only these two reasons reach errorReporter; any other reason stops without
                    // an error report.
                    TriggerEvent.TempoStopEvent.StopReason.INVALID_DESTINATION_ID -> errorReporter.onError(
                        TempoInvalidDestinationIdError()
                    )
                    TriggerEvent.TempoStopEvent.StopReason.EXPIRED -> errorReporter.onError(BDTempoError("Tempo Expired"))
                    else -> Unit
                }
            }

            val appState = appData.fetchAppState()
            val event =
                TriggerEvent.TempoStopEvent(tracking.destinationId, reason, appState)

            // The stop event goes out while state is still Tracking, under the same session uuid
            // as the updates.
            sendTempoEvent(event, tracking)

            tempoManager.removeLocationUpdates(this@TempoTracker)
            // When stopTracking runs from the expiry timer itself, this cancels that timer's own
            // coroutine.
            trackingJob?.cancel()

            // Set the current status to Stop Tracking
            state = TrackingEvent.Stop
        }
    }

    /**
     * This method validates the location provided by processing the accuracy and expiry to ensure
     * everything is within tolerance.
     */
    internal fun validateLocation(location: Location, startMillis: Long, lastFixMillis: Long, expiry: Long): LocationFilterResult {
        // Checks run in this order, so a fix that is both inaccurate and past expiry yields
        // INACCURATE_LOCATION and does not end the session.
        return when {
            location.accuracy > 100              -> LocationFilterResult.INACCURATE_LOCATION
            // With tempoWindow = 10, minIntervalMs is 10 / 3 * 2 * 1000 = 6000 after integer
            // division, so a fix 5000 ms after the last accepted one is dropped.
            location.time - lastFixMillis < minIntervalMs -> LocationFilterResult.LOCATION_WITHIN_INTERVAL
            // For example, expiry = 60 rejects a fix taken 60000 ms or more after startMillis.
            location.time - startMillis >= expiry * 1000  -> LocationFilterResult.TEMPO_TRACKING_EXPIRED
            else                                          -> LocationFilterResult.VALID_LOCATION
        }
    }

    suspend fun handleLocation(location: Location) {
        withContext(dispatchers.ioDispatcher) {
            val tracking = state as? TrackingEvent.Tracking ?: return@withContext

            logger.log("TempoTracker onLocationChanged: $location")
            when (validateLocation(location, tracking.timestampMillis, lastFixTime, expirySeconds)) {
                LocationFilterResult.VALID_LOCATION         -> buildTempoUpdate(location, tracking.destinationId).let {
                    sendTempoEvent(
                        it,
                        tracking
                    )
                }
                // Inaccurate and too-frequent fixes fall to the else branch and are dropped
                // without touching lastFixTime.
                LocationFilterResult.TEMPO_TRACKING_EXPIRED -> stopTracking(TriggerEvent.TempoStopEvent.StopReason.EXPIRED)
                else                                        -> Unit
            }
        }
    }
}
