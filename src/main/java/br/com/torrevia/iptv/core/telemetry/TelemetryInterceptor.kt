/*
 * An OkHttp interceptor times requests to the API host taken from the base URL and reports each
 * one through Telemetry.record as an api_request event. The event carries the duration, method,
 * encoded path and status. On an IOException the same event is recorded with status 0 and the
 * exception's class name, and the exception is then rethrown.
 */
package br.com.torrevia.iptv.core.telemetry

import android.os.SystemClock
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class TelemetryInterceptor(baseUrl: String) : Interceptor {
    /**
     * An unparsable base URL gives an empty host, which disables measuring entirely.
     */
    private val apiHost: String = baseUrl.toHttpUrlOrNull()?.host.orEmpty()

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath
        // The host match ignores case. The telemetry endpoint itself is excluded, so sending
        // events never records more events.
        val shouldMeasure = apiHost.isNotBlank() &&
            request.url.host.equals(apiHost, ignoreCase = true) &&
            !path.endsWith("/telemetry_event.php")
        if (!shouldMeasure) return chain.proceed(request)

        val started = SystemClock.elapsedRealtime()
        return try {
            // The measured time runs until proceed returns the response, not until its body is
            // read.
            val response = chain.proceed(request)
            Telemetry.record(
                eventType = "api_request",
                valueMs = SystemClock.elapsedRealtime() - started,
                httpMethod = request.method,
                httpPath = path,
                httpStatus = response.code,
            )
            response
        } catch (error: IOException) {
            Telemetry.record(
                eventType = "api_request",
                valueMs = SystemClock.elapsedRealtime() - started,
                httpMethod = request.method,
                httpPath = path,
                httpStatus = 0,
                errorCode = error.javaClass.simpleName,
            )
            throw error
        }
    }
}
