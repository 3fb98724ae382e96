package au.com.melmeren.point.net.engine

/**
 * This [TempoStatusListener] has been deprecated.
 */
@Deprecated("This method was deprecated since v15.3.0. Please refer to the migration guidelines.")
interface TempoStatusListener {

    /**
     * Tempo started
     */
    @Deprecated("This method was deprecated since v15.3.0. Please refer to the migration guidelines.")
    fun tempoStarted()

    /**
     * An error on starting the Tempo service.
     */
    @Deprecated("This method was deprecated since v15.3.0. Please refer to the migration guidelines.")
    fun tempoStartError(error: BDError)

    /**
     * Tempo stopped
     */
    @Deprecated("This method was deprecated since v15.3.0. Please refer to the migration guidelines.")
    fun tempoStopped()
}
