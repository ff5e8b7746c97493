/*
 * Wraps an OkHttp MockWebServer that starts as soon as the object is built. Its dispatcher records
 * each request and answers from the reply that reply() last stored under the same endpoint key.
 * Tests set replies before calling the code under test, then inspect what was sent with calls()
 * and fields(). close() shuts the server down.
 */
package br.com.torrevia.iptv.core.provisioning

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.Closeable
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A MockWebServer for replies the stand-in server never gives: each endpoint (file name without
 * `.php`) answers with the reply last set for it, 404 otherwise; every request is kept.
 */
class MockBackend : Closeable {
    private val server = MockWebServer()
    /**
     * Both collections are concurrent because dispatch runs on the server's threads while the test
     * thread sets replies and reads requests.
     */
    private val replies = ConcurrentHashMap<String, MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // A missing reply answers 404 rather than failing dispatch.
                return replies[endpoint(request)] ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    /**
     * The base URL with a trailing slash; it is valid because the server starts in init.
     */
    val url: String get() = server.url("/").toString()

    /**
     * A later call for the same endpoint replaces the earlier reply, so every following request
     * gets the new one.
     */
    fun reply(endpoint: String, json: String, code: Int = 200) {
        replies[endpoint] = MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json").setBody(json)
    }

    fun calls(endpoint: String): List<RecordedRequest> = requests.filter { endpoint(it) == endpoint }

    /** Form fields (or query parameters) of the last request to [endpoint]. */
    fun fields(endpoint: String): Map<String, String> {
        // last() throws if the endpoint received no request.
        val request = calls(endpoint).last()
        val query = request.requestUrl!!.let { url -> url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() } }
        // clone() reads a copy, so the recorded body can be read again. Pieces without '=' are
        // dropped, and a form key overrides a query key of the same name when the maps are added.
        val form = request.body.clone().readUtf8().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        return query + form
    }

    override fun close() = server.shutdown()

    /**
     * For example, /api/v1/app_state.php gives the key app_state.
     */
    private fun endpoint(request: RecordedRequest) = request.requestUrl!!.pathSegments.last().removeSuffix(".php")
}
