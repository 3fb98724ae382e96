package au.com.melmeren.point.net.engine

import android.os.Build

/**
 * Values of the device that the point service reports.
 */
internal object PointServiceConstants {
    /**
     * The device's model name, e.g. "Pixel 8".
     */
    val DEVICE_MODEL: String = Build.MODEL
}
