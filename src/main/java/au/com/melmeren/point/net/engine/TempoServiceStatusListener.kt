package au.com.melmeren.point.net.engine

/**
 * Receives the result of starting Tempo. The error is null when tracking started.
 */
fun interface TempoServiceStatusListener {
    fun onTempoResult(error: BDError?)
}
