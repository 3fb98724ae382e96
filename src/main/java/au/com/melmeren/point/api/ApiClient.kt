package au.com.melmeren.point.api

import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.TempoEventNotification
import au.com.melmeren.point.model.TriggerEventNotification
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The notification service, at the notification URL of the global config. Each notification is
 * posted as JSON; only the response status is read.
 */
interface ApiClient {

    @POST("notifications/lifecycle")
    suspend fun postLifecycleNotification(@Body notification: LifecycleNotification): Response<Unit>

    @POST("notifications/trigger")
    suspend fun postTriggerEventNotification(@Body notification: TriggerEventNotification): Response<Unit>

    @POST("notifications/tempo")
    suspend fun postTempoEventNotification(@Body notification: TempoEventNotification): Response<Unit>
}
