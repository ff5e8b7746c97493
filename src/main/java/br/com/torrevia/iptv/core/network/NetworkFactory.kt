package br.com.torrevia.iptv.core.network

import br.com.torrevia.iptv.BuildConfig
import br.com.torrevia.iptv.core.telemetry.TelemetryInterceptor
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Builds the shared HTTP client and the backend APIs. The backend is BuildConfig.API_BASE_URL
 * unless the system property `torrevia.api.base.url` names another one (e.g. a server on this
 * machine); the property is read each time a client or API is built.
 */
object NetworkFactory {
    private const val BASE_URL_PROPERTY = "torrevia.api.base.url"

    internal fun baseUrl(): String =
        System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: BuildConfig.API_BASE_URL

    /** The one client of the app; only backend calls are measured by the telemetry. */
    fun okHttp(): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor(TelemetryInterceptor(baseUrl()))
            .build()

    fun api(http: OkHttpClient): TorreViaApi = retrofit(http).create(TorreViaApi::class.java)

    /** The football feeds live on the same backend; callers bound these calls with their own timeouts. */
    fun footballApi(http: OkHttpClient): TorreViaApi = retrofit(http).create(TorreViaApi::class.java)

    // FootballJsonAdapterFactory goes first so it can drop nulls before the Kotlin adapter reads
    // the Football* classes.
    private fun retrofit(http: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl())
            .client(http)
            .addConverterFactory(
                MoshiConverterFactory.create(
                    Moshi.Builder()
                        .add(FootballJsonAdapterFactory())
                        .add(KotlinJsonAdapterFactory())
                        .build()
                )
            )
            .build()
}
