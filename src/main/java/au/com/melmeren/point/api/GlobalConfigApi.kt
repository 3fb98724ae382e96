package au.com.melmeren.point.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The global config service, at the global config URL. It answers the service URLs for a
 * project id, and 404 for a project id it does not know.
 */
interface GlobalConfigApi {

    @GET("globalconfig")
    suspend fun fetchConfig(@Query("projectId") projectId: String?): Response<GlobalConfigResponse>
}
