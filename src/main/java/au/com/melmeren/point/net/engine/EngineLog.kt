package au.com.melmeren.point.net.engine

import android.util.Log

/**
 * Logs an engine message to logcat, under [EngineLogTag], and to the given [Logger].
 */
internal object EngineLog {
    fun log(logger: Logger, message: String) {
        Log.d(EngineLogTag.tag, message)
        logger.log(message)
    }
}
