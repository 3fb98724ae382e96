package au.com.melmeren.point.net.engine

import au.com.melmeren.model.RemoteConfig
import au.com.melmeren.point.BDRemoteConfigError

/**
 * Sealed class implemented by [RemoteConfigError] and [RemoteConfigSuccess]
 */
internal sealed class RemoteConfigResult {
    /**
     * Holds either the fetched config or the error explaining why none was obtained.
     */
    data class RemoteConfigSuccess(val remoteConfig: RemoteConfig) : RemoteConfigResult()
    data class RemoteConfigError(val configError: BDRemoteConfigError) : RemoteConfigResult()
}
