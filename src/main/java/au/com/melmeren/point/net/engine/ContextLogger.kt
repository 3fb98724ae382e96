/*
 * Implements Logger by passing each message and flags to SdkLogger with the Context given at
 * construction.
 */
package au.com.melmeren.point.net.engine

import android.content.Context

internal class ContextLogger(private val context: Context) : Logger {
    override fun log(message: String, important: Boolean, fileLoggingEnabled: Boolean) {
        SdkLogger.log(message, context, important, fileLoggingEnabled)
    }
}
