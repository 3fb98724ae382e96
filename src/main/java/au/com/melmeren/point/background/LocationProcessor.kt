package au.com.melmeren.point.background

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Thread safe class managing the interacting between location updates and being stopped
 *
 * This is used to process locations as a processLocationResult call is received
 * Before calling startUpdates with a LocationRequest Object
 * After the provided onComplete callback from stopUpdates the processor should have stopped
 */
abstract class LocationProcessor(
    private val locationUpdateCallback: LocationUpdateCallback
) : CoroutineScope {

    /**
     * Handle of the batch being sent. Each new batch joins it first, so batches are delivered one
     * after another.
     */
    private var job: Job? = null
    /**
     * Set to true only by stop and never reset here. Once it is set, no new batch starts and a
     * running batch stops sending.
     */
    var isProcessing = false
        private set

    /**
     * Parent job of all coroutines launched by this processor.
     */
    private val coroutineJob = Job()

    /**
     * Held while a batch is queued and while stopping, so stop cannot interleave with the start of
     * a new batch.
     */
    private val mutex: Mutex = Mutex()

    /**
     * This implements the CoroutineScope interface to allow usage in a scoped launch.
     */
    override val coroutineContext: CompletableJob
        get() = coroutineJob

    abstract fun startUpdates(locationRequest: LocationRequest)

    /**
     * Dependent on the implementation of the LocationProvider this method should stop receiving
     * location updates from that point forward.
     *
     * @param onComplete Subclasses should call this callback when no more locations will be
     * received. This is the final method call
     */
    abstract fun stopUpdates(onComplete: () -> Unit)

    /**
     * Launches a coroutine in the parent that waits for the previous processing to finish, then
     * handles iterating and sending the locations sorted by time
     */
    fun processLocationResult(locationResult: LocationResult) {
        launch {
            mutex.withLock {
                // Waiting here under the lock keeps batches in the order they acquired the mutex.
                job?.join()
                if (isProcessing) return@launch
                job = launch {
                    // Locations are sent oldest first, and the flag is rechecked before each one
                    // so that stop takes effect mid-batch.
                    locationResult.locations.sortedBy { it.time }.forEach { location ->
                        if (isProcessing) return@launch
                        locationUpdateCallback.onLocation(location)
                    }
                }
            }
        }
    }

    /**
     * Stops both receiving location updates and processing current/previous locations
     *
     * This method waits for the previous location to finish sending then forces a return of the
     * coroutine without finishing all
     */
    fun stop(onComplete: () -> Unit) {
        stopUpdates {
            launch {
                // Runs only after stopUpdates completes. With the mutex held no batch can start,
                // and cancelAndJoin ensures no onLocation call runs after onComplete.
                mutex.withLock {
                    isProcessing = true
                    job?.cancelAndJoin()
                    onComplete()
                }
            }
        }
    }
}
