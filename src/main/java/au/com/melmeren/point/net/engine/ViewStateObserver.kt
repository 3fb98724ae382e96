/*
 * Tracks whether the app runs in the foreground, in a foreground service or in the background. The
 * initial state comes from the lifecycle's current state. After that, onStart sets foreground, and
 * onStop re-checks the foreground-service flag.
 */
package au.com.melmeren.point.net.engine

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

internal class ViewStateObserver(lifecycle: Lifecycle, private val usingForegroundService: () -> Boolean) : DefaultLifecycleObserver {

    var state: AppRunState =
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) AppRunState.FOREGROUND else if (usingForegroundService()) AppRunState.FOREGROUND_SERVICE else AppRunState.BACKGROUND
        private set

    override fun onStart(owner: LifecycleOwner) {
        state = AppRunState.FOREGROUND
    }

    override fun onStop(owner: LifecycleOwner) {
        state = if (usingForegroundService()) AppRunState.FOREGROUND_SERVICE else AppRunState.BACKGROUND
    }
}
