package au.com.melmeren.point.net.engine

/**
 * Receives the result of ServiceManager.initialize. The error is null when the SDK was
 * initialised.
 */
fun interface InitializationResultListener {
    fun onInitializationFinished(error: BDError?)
}
