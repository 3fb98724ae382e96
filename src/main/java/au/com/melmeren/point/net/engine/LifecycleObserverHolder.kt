/*
 * Keeps a single process-lifecycle observer and answers run-state queries from it. fetchRunState
 * creates and registers the observer on first use. It gives the observer a check for an active
 * foreground notification. clearObserver unregisters it asynchronously on the main thread, and the
 * next fetch then builds a new one.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object LifecycleObserverHolder : CoroutineScope {
    private val job = Job()
    override val coroutineContext: CompletableJob = job

    private var observer: ViewStateObserver? = null

    fun clearObserver() {
        observer?.let { currentObserver ->
            launch(Dispatchers.Main) {
                ProcessLifecycleOwner.get().lifecycle.removeObserver(currentObserver)
                observer = null
            }
        }
    }

    suspend fun fetchRunState(context: Context): AppRunState {
        // Reads and writes of observer here happen on the main dispatcher, and lifecycle observers
        // must be added on the main thread.
        return withContext(Dispatchers.Main) {
            val currentObserver = observer
            if (currentObserver != null) {
                currentObserver.state
            } else {
                val owner = ProcessLifecycleOwner.get()
                val newObserver =
                    ViewStateObserver(
                        owner.lifecycle,
                        {
                            ServiceManagerWorker.getInstance(context).getForegroundNotification() != null
                        },
                    )
                owner.lifecycle.addObserver(newObserver)
                observer = newObserver
                newObserver.state
            }
        }
    }
}
