/*
 * Starts a background fetch of the global config, using the config URL saved in SdkPreferences,
 * and lets callers cancel a fetch that is still running.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.api.ApiClientFactory
import au.com.melmeren.point.api.GlobalConfigApi
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Fetches the global config for a project ID, which authenticates the project,
 * and stores the returned service URLs for the components of the SDK.
 */
class ProjectAuthenticator : CoroutineScope {
    /**
     * The scope's context holds only this Job, so each launch has to name its own dispatcher.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = job

    fun authenticate(
        projectId : String,
        authenticationListener : AuthenticationListener,
        context: Context
    ) {
        val sdkPreferences = SdkPreferences.getInstance(context)
        val configUrl = sdkPreferences.getGlobalConfigUrl()
        val globalConfigApi: GlobalConfigApi = ApiClientFactory.createConfigService(configUrl)

        // Returns at once. GlobalConfigFetcher tells the listener the result later, and
        // SdkPreferences serves as the UrlSettings that receives the fetched URLs.
        launch(Dispatchers.IO) {
            GlobalConfigFetcher.fetchGlobalConfig(
                projectId,
                globalConfigApi,
                sdkPreferences,
                authenticationListener
            )
        }
    }

    /**
     * Cancels the shared Job. A cancelled Job starts no new coroutines, so any later authenticate
     * call on this instance does nothing.
     */
    fun cancel() {
        coroutineContext.cancel()
    }
}
