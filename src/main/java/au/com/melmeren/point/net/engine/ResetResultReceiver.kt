package au.com.melmeren.point.net.engine

/**
 * Receives the result of ServiceManager.reset. The error is null when the reset finished.
 */
fun interface ResetResultReceiver {
    fun onResetFinished(error: BDError?)
}
