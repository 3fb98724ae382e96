/*
 * Runs three independent one-shot delay timers on a coroutine scope and calls back into
 * PointService when one fires. Each slot keeps its latest Job, and starting a timer cancels the
 * pending one in that slot first, so a restart resets the countdown rather than adding a second
 * callback. The primary and secondary timers both end in onTimeout, while the tertiary ends in
 * onAlternateTimeout.
 */
package au.com.melmeren.point.background

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PointTimers @JvmOverloads constructor(
    private val pointService: PointService,
    private val scope: CoroutineScope = CoroutineScope(Job())

) {
    private var primaryJob: Job? = null
    private var secondaryJob: Job? = null
    private var tertiaryJob: Job? = null

    fun startPrimaryTimer(delayMs: Long) {
        primaryJob?.cancel()
        primaryJob = scope.launch {
            delay(delayMs)
            pointService.onTimeout()
        }
    }

    fun startTertiaryTimer(delayMs: Long) {
        tertiaryJob?.cancel()
        tertiaryJob = scope.launch {
            delay(delayMs)
            pointService.onAlternateTimeout()
        }
    }

    fun startSecondaryTimer(delayMs: Long) {
        secondaryJob?.cancel()
        secondaryJob = scope.launch {
            delay(delayMs)
            pointService.onTimeout()
        }
    }

    fun cancelPrimaryTimer() {
        primaryJob?.cancel()
    }

    fun cancelTertiaryTimer() {
        tertiaryJob?.cancel()
    }

    fun cancelSecondaryTimer() {
        secondaryJob?.cancel()
    }
}
