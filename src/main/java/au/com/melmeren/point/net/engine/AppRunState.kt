/*
 * App run states, which Moshi reads and writes under the lower-case names given.
 */
package au.com.melmeren.point.net.engine

import com.squareup.moshi.Json

public enum class AppRunState {
    @Json(name = "background")          BACKGROUND,
    @Json(name = "foreground")          FOREGROUND,
    @Json(name = "foreground_service")  FOREGROUND_SERVICE
}
