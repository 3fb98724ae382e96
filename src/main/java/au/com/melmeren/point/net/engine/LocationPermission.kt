/*
 * Location permission levels, which Moshi reads and writes under the lower-case names given.
 */
package au.com.melmeren.point.net.engine

import com.squareup.moshi.Json

public enum class LocationPermission {
    @Json(name = "always")       ALWAYS,
    @Json(name = "while_using")  WHILE_USING,
    @Json(name = "denied")       DENIED,
    @Json(name = "restricted")   RESTRICTED
}
