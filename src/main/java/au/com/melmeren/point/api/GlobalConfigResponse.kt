package au.com.melmeren.point.api

import com.squareup.moshi.JsonClass

/**
 * Endpoints returned by the GlobalConfig service.
 */
@JsonClass(generateAdapter = true)
data class GlobalConfigResponse(
    val pointApiUrl: String,
    val notificationUrl: String,
    val sdkConfigUrl: String,
)
