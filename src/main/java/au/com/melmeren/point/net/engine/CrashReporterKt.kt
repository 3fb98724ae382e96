/*
 * Reports crashes that have a stack frame in the au.com.melmeren package. Each is logged to Logcat
 * and the SDK log, then queued as a DataLogWorker job that carries the stored Point URL. The
 * exception is then passed on to the handler given at install time.
 */
@file:JvmName("CrashReporterKt")

package au.com.melmeren.point.net.engine

import android.content.Context
import android.util.Log
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import au.com.melmeren.point.PointUtils
import java.io.PrintWriter
import java.io.StringWriter

private fun isFromBluedot(e: Throwable): Boolean {
    // Check if exception has cause
    if (e.cause != null && isFromBluedot(e.cause!!)) {
        return true
    }

    // Check if any stack frame belongs to a bluedot class
    for (stackTraceElement in e.stackTrace) {
        if (stackTraceElement.className.contains("au.com.melmeren")) {
            return true
        }
    }

    return false
}

private fun stackTraceOf(e: Throwable): String {
    val sw = StringWriter()
    e.printStackTrace(PrintWriter(sw))
    return sw.toString()
}

internal fun installCrashHandler(
    context: Context,
    handler: Thread.UncaughtExceptionHandler?,
) {
    Thread.setDefaultUncaughtExceptionHandler { t: Thread, e: Throwable ->
        // OOM errors are not reported
        if (e !is OutOfMemoryError && isFromBluedot(e)) {
            reportCrash(context, e)
        }

        // Runs for every exception, reported or not; a null handler means nothing is chained.
        handler?.uncaughtException(t, e)
    }
}

internal fun reportCrash(
    context: Context?,
    exception: Throwable,
) {
    try {
        val stackTrace = stackTraceOf(exception)

        Log.e("au.com.melmeren", stackTrace)

        if (context == null) {
            return
        }

        SdkLogger.log(stackTrace, context, true, true)

        // Without a stored Point URL, the crash is only logged and no job is enqueued.
        val endpoint = SdkPreferences.getInstance(context).getPointUrl() ?: return
        val request =
            OneTimeWorkRequestBuilder<DataLogWorker>()
                .setConstraints(PointUtils.createNetworkConstraints())
                .setInputData(workDataOf("stacktrace" to stackTrace, "endpoint" to endpoint))
                .build()

        WorkManager.getInstance(context).enqueue(request)
    } catch (e: Throwable) {
        Log.e("au.com.melmeren", e.message ?: "Unknown error")
    }
}
