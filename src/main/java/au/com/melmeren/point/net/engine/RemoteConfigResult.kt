/*
 * Holds either a RemoteConfig on success or a BDRemoteConfigError on failure; being sealed, a when
 * over it can be exhaustive.
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.model.RemoteConfig
import au.com.melmeren.point.BDRemoteConfigError

/**
 * Sealed class implemented by [Error] and [Success]
 */
internal sealed class RemoteConfigResult {
    data class Success(val remoteConfig: RemoteConfig) : RemoteConfigResult()
    data class Error(val configError: BDRemoteConfigError) : RemoteConfigResult()
}
