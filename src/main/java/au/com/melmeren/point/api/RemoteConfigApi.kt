package au.com.melmeren.point.api

import au.com.melmeren.model.RemoteConfig
import java.util.UUID
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * The remote config service, at the remote config URL of the global config. It answers the SDK's
 * [RemoteConfig] for a project id.
 */
interface RemoteConfigApi {

    @GET("remoteconfig/{projectId}")
    suspend fun getConfig(@Path("projectId") projectId: UUID): Response<RemoteConfig>

    @GET("remoteconfig/{projectId}")
    fun getConfigCall(@Path("projectId") projectId: UUID): Call<RemoteConfig>
}
