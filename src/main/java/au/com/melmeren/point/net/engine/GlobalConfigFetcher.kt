/*
 * Fetches a project's global configuration through GlobalConfigApi and reports the outcome to an
 * AuthenticationListener. The network call runs in the caller's coroutine context. Every listener
 * callback, on success, HTTP failure or exception, runs inside withContext on the provider's
 * dispatcher. On success the three service URLs are written to UrlSettings before onSuccess is
 * called.
 */
package au.com.melmeren.point.net.engine

import android.util.Log
import au.com.melmeren.point.BDAuthenticationError
import au.com.melmeren.point.InvalidProjectIdError
import au.com.melmeren.point.api.GlobalConfigApi
import au.com.melmeren.point.api.GlobalConfigResponse
import au.com.melmeren.point.background.DispatcherProvider
import java.net.HttpURLConnection
import kotlinx.coroutines.withContext
import retrofit2.Response

object GlobalConfigFetcher {
    suspend fun fetchGlobalConfig(
        projectId: String?,
        globalConfigApi: GlobalConfigApi,
        urlSettings: UrlSettings,
        authenticationListener: AuthenticationListener,
        dispatcherProvider: DispatcherProvider = DispatcherProvider()
    ) {
        try {
            // An exception thrown here, such as a network failure, skips to the catch block and is
            // reported as an authentication error with its message.
            val response: Response<GlobalConfigResponse> = globalConfigApi.fetchConfig(projectId)

            withContext(dispatcherProvider.dispatcher) {
                // A 404 is checked first and goes to onFailure as an invalid project ID, not to
                // onAuthenticationError.
                if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                    authenticationListener.onFailure(InvalidProjectIdError())
                } else if (response.isSuccessful()) {
                    // A successful status with an empty body still counts as an authentication
                    // error.
                    if (response.body() == null) {
                        authenticationListener.onAuthenticationError(BDAuthenticationError("Bad authentication response"))
                    } else {
                        val results: GlobalConfigResponse = response.body()!!
                        urlSettings.setPointUrl(results.pointApiUrl)
                        urlSettings.setNotificationUrl(results.notificationUrl)
                        urlSettings.setRemoteConfigUrl(results.sdkConfigUrl)
                        authenticationListener.onSuccess()
                    }
                } else {
                    val message = response.message()
                    authenticationListener.onAuthenticationError(BDAuthenticationError(message))
                }
            }
        } catch (e: Exception) {
            Log.e("ExampleSDK", "Exception occurred while fetching GlobalConfig: $e")

            withContext(dispatcherProvider.dispatcher) {
                authenticationListener.onAuthenticationError(BDAuthenticationError(e.localizedMessage ?: e.toString()))
            }
        }
    }
}
