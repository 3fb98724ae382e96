package au.com.melmeren.point.background

import au.com.melmeren.point.BDAuthenticationError
import au.com.melmeren.point.PointSdk
import au.com.melmeren.point.api.GlobalConfigApi
import au.com.melmeren.point.net.engine.AuthenticationListener
import au.com.melmeren.point.net.engine.GlobalConfigFetcher
import au.com.melmeren.point.net.engine.Logger
import au.com.melmeren.point.net.engine.UrlSettings

/**
 * Fetches the global config of the project again and stores the service URLs it names, so that
 * moved services are followed without a new initialise.
 */
internal object GlobalConfigRefresher {

    /**
     * A project id that the service no longer knows is reported to the SDK, which resets itself
     * as on any authentication failure. Any other failure keeps the stored URLs until the next
     * refresh.
     */
    suspend fun refresh(
        projectId: String?,
        configService: GlobalConfigApi,
        urlSettings: UrlSettings,
        pointSdk: PointSdk,
        logger: Logger
    ) {
        GlobalConfigFetcher.fetchGlobalConfig(projectId, configService, urlSettings,
            object : AuthenticationListener {
                override fun onSuccess() {
                    logger.log("GlobalConfig endpoints refreshed")
                }

                override fun onFailure(error: BDAuthenticationError) {
                    logger.log("GlobalConfig refresh rejected: ${error.reason}")
                    pointSdk.reportError(error)
                }

                override fun onAuthenticationError(error: BDAuthenticationError) {
                    logger.log("GlobalConfig refresh failed: ${error.reason}")
                }
            })
    }
}
