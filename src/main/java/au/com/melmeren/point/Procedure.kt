package au.com.melmeren.point

/**
 * A callback with no arguments and no result, run once some work has finished.
 */
fun interface Procedure {
    fun invoke()
}
