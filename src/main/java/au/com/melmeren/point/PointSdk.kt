package au.com.melmeren.point

import android.content.Context
import au.com.melmeren.point.net.engine.BDError
import au.com.melmeren.point.net.engine.ServiceManager

/**
 * The SDK as its background work reaches it: work that runs without the app at hand reports its
 * errors through here.
 */
class PointSdk(context: Context) {

    private val context: Context = context.applicationContext

    /**
     * The error goes out on "bluedot_point_service_error", as every service error does. The
     * ServiceManager is created first so that its receiver is there to hand it to the app's
     * listeners, and to reset the SDK on an authentication error.
     */
    fun reportError(error: BDError) {
        ServiceManager.getInstance(context)
        PointUtils.broadcastError(error, context)
    }
}
