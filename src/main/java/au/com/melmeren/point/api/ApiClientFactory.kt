/*
 * Builds Retrofit service proxies for the notification, GlobalConfig and remote SDK config
 * endpoints against a caller-supplied base URL. Each call creates a fresh Retrofit instance, so
 * services can be made for URLs learned at runtime, while the notification and config builders
 * reuse the single OkHttpClient and Moshi converter held here.
 */
package au.com.melmeren.point.api

import au.com.melmeren.point.data.DataModule
import java.net.URL
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

internal object ApiClientFactory {
    private val client = OkHttpClient()
    private val converterFactory = MoshiConverterFactory.create(DataModule.moshi)

    /**
     * Returns the same client instance the notification and config services send their requests
     * through.
     */
    @JvmStatic
    fun getClient(): OkHttpClient = client

    /**
     * Build a notification [ApiClient] against the given URL.
     *
     * If `url` isn't a valid HTTP(S) URL, Retrofit's `baseUrl(String)` throws `IllegalArgumentException`.
     */
    @JvmStatic
    fun createNotificationService(url: String): ApiClient =
        Retrofit.Builder()
            .baseUrl(url)
            .client(client)
            .addConverterFactory(converterFactory)
            .build()
            .create(ApiClient::class.java)

    @JvmStatic
    fun createConfigService(url: String): GlobalConfigApi =
        Retrofit.Builder()
            .baseUrl(url)
            .client(client)
            .addConverterFactory(converterFactory)
            .build()
            .create(GlobalConfigApi::class.java)

    @JvmStatic
    fun createSdkConfigService(url: URL): RemoteConfigApi =
        Retrofit.Builder()
            .baseUrl(url.toString())
            .addConverterFactory(converterFactory)
            .build()
            .create(RemoteConfigApi::class.java)
}
