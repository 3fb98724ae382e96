/*
 * Fetches a project's RemoteConfig from a given base URL, either as a suspend call that returns a
 * RemoteConfigResult or through a callback. Both paths turn an unsuccessful HTTP status into a
 * BDRemoteConfigError that carries the response message. A thrown exception or a network failure
 * becomes an error that carries its message.
 */
@file:JvmName("RemoteConfigFetcher")

package au.com.melmeren.point.net.engine

import au.com.melmeren.model.RemoteConfig
import au.com.melmeren.point.BDRemoteConfigError
import au.com.melmeren.point.api.ApiClientFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.URL
import java.util.UUID

/**
 * Task that fetches the RemoteConfig object from an endpoint using a suspend function
 * to call Retrofit API.
 */
internal suspend fun fetchRemoteConfig(url: URL, projectId: UUID): RemoteConfigResult {
    val api = ApiClientFactory.createSdkConfigService(url)
    return try {
        val response = api.getConfig(projectId)
        if (!response.isSuccessful) {
            RemoteConfigResult.Error(BDRemoteConfigError(response.message()))
        } else {
            // A successful status with no body is treated as an error, not a success.
            response.body()?.let { config ->
                RemoteConfigResult.Success(config)
            } ?: RemoteConfigResult.Error(BDRemoteConfigError("Empty response"))
        }
    } catch (e: Exception) {
        // If e.message is null, toString yields the text null.
        RemoteConfigResult.Error(BDRemoteConfigError(e.message.toString()))
    }
}

/**
 * Task that fetches the RemoteConfig object from an endpoint and reports the result
 * through a callback.
 */
internal fun fetchRemoteConfigAsync(
    url: URL,
    projectId: UUID,
    callback: (RemoteConfig?, BDRemoteConfigError?) -> Unit,
) {
    val api = ApiClientFactory.createSdkConfigService(url)
    api.getConfigCall(projectId).enqueue(object : Callback<RemoteConfig> {
        override fun onResponse(
            call: Call<RemoteConfig>,
            response: Response<RemoteConfig>,
        ) {
            if (!response.isSuccessful) {
                callback(null, BDRemoteConfigError(response.message()))
            } else {
                // Unlike the suspend version, a successful response with an empty body reaches the
                // callback as two nulls.
                callback(response.body(), null)
            }
        }

        override fun onFailure(call: Call<RemoteConfig>, t: Throwable) {
            callback(null, BDRemoteConfigError(t.message.toString()))
        }
    })
}
