// A stand-in for the app's backend (api/v1/*.php, api/football/*.php) and for the Xtream-style
// IPTV provider (player_api.php, xmltv.php, stream paths, images), which can't be had here.
// It listens on 127.0.0.1 only and computes every answer from its data folder and the request.
package br.com.torrevia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One HTTP server for both outside services. [baseUrl] is the app's API base; the provisioning it
 * hands out names the same address as the IPTV provider, with per-account provider credentials.
 * Licences are never granted here: trials are refused and Pix charges stay pending, so only an
 * account whose data already holds an active subscription is active.
 */
class StandInServer private constructor(dataDir: File) {
    private lateinit var http: HttpServer
    private lateinit var executor: ExecutorService
    internal val data = StandInData(dataDir)
    private val log = ConcurrentHashMap<String, MutableList<Map<String, Any?>>>()
    private val backend = Backend(this)
    private val football = Football(this, backend)
    private val provider = Provider(this, backend)

    val port: Int get() = http.address.port

    /** The app's API base, ending with "/". */
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** The provider address handed out in the provisioning (no trailing "/"). */
    internal val providerUrl: String get() = baseUrl.trimEnd('/')

    /**
     * Every request the server got on [path] ("api/v1/app_heartbeat.php", with or without the
     * leading "/"), oldest first: its fields (query, form, JSON or multipart text parts) plus
     * "_method", "_status" and, for a known token, "_username".
     */
    fun received(path: String): List<Map<String, Any?>> = log[path.trimStart('/')]?.toList().orEmpty()

    /** Forgets the requests kept so far. */
    fun clearReceived() = log.clear()

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val call = Call(exchange)
        val reply = try {
            route(call)
        } catch (refusal: Refusal) {
            json(mapOf("ok" to false, "message" to refusal.message) + refusal.extra, refusal.status)
        } catch (error: Exception) {
            json(mapOf("ok" to false, "message" to "Erro interno: ${error.message}"), 500)
        }
        keep(call, reply.status)
        try {
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.responseHeaders.set("Content-Type", reply.type)
            val bytes = if (call.method == "HEAD") ByteArray(0) else reply.bytes
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        } catch (_: Exception) {
            // The client went away; nothing to answer.
        } finally {
            exchange.close()
        }
    }

    private fun route(call: Call): Reply {
        val path = call.path
        return when {
            path.startsWith("api/v1/") -> backend.handle(call, path.removePrefix("api/v1/"))
            path.startsWith("api/football/") -> football.handle(call, path.removePrefix("api/football/"))
            path.startsWith("downloads/") -> backend.download(path)
            else -> provider.handle(call, path) ?: throw Refusal(404, "Não encontrado: /$path")
        }
    }

    private fun keep(call: Call, status: Int) {
        val fields = LinkedHashMap<String, Any?>()
        fields["_method"] = call.method
        fields["_status"] = status
        backend.sessionOf(call)?.let { fields["_username"] = it.username }
        fields.putAll(call.fields())
        val kept = log.computeIfAbsent(call.path) { CopyOnWriteArrayList() }
        kept.add(fields)
        // A long standalone run keeps only the latest requests of each path.
        if (kept.size > KEPT_PER_PATH) kept.removeAt(0)
    }

    /** A JSON reply; "/images/..." strings become absolute URLs on this server. */
    internal fun json(value: Any?, status: Int = 200): Reply =
        Reply(status, "application/json; charset=utf-8", Json.write(absolute(value)))

    private fun absolute(value: Any?): Any? = when (value) {
        is String -> if (value.startsWith("/images/")) baseUrl + value.removePrefix("/") else value
        is Map<*, *> -> value.entries.associate { it.key.toString() to absolute(it.value) }
        is List<*> -> value.map(::absolute)
        else -> value
    }

    companion object {
        private const val KEPT_PER_PATH = 500

        /** Starts the server on 127.0.0.1:[port] (0 = any free port) with the data of [dataDir]. */
        @JvmStatic
        fun start(port: Int, dataDir: File): StandInServer {
            val server = StandInServer(dataDir)
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val executor = Executors.newFixedThreadPool(8) { runnable ->
                Thread(runnable, "stand-in-http").apply { isDaemon = true }
            }
            http.executor = executor
            http.createContext("/") { server.handle(it) }
            http.start()
            server.http = http
            server.executor = executor
            return server
        }

        /** `args: port dataDir` (defaults 8088 and stubs/data); runs until the process ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toIntOrNull() ?: 8088
            val dir = File(args.getOrNull(1) ?: "stubs/data")
            val server = start(port, dir)
            println("Stand-in backend and IPTV provider at ${server.baseUrl} (data: ${dir.absolutePath})")
            Thread.currentThread().join()
        }
    }
}

/** A refused request: answered as `{"ok":false,"message":…}` with [status]. */
internal class Refusal(
    val status: Int,
    override val message: String,
    val extra: Map<String, Any?> = emptyMap(),
) : Exception(message)

internal class Reply(
    val status: Int,
    val type: String,
    val bytes: ByteArray,
    val headers: Map<String, String> = emptyMap(),
)

/** One request: path without the leading "/", query, form, JSON and multipart fields. */
internal class Call(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.rawPath.trimStart('/').let { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
    val query: Map<String, String> = parseForm(exchange.requestURI.rawQuery.orEmpty())
    val remoteIp: String = exchange.remoteAddress.address.hostAddress
    private val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
    val body: ByteArray by lazy { exchange.requestBody.use { it.readBytes() } }
    val form: Map<String, String> by lazy {
        if (contentType.startsWith("application/x-www-form-urlencoded")) parseForm(String(body, Charsets.UTF_8)) else emptyMap()
    }
    val json: Map<String, Any?> by lazy {
        if (contentType.startsWith("application/json")) {
            @Suppress("UNCHECKED_CAST")
            (runCatching { Json.read(body) }.getOrNull() as? Map<String, Any?>).orEmpty()
        } else {
            emptyMap()
        }
    }
    val parts: Map<String, Multipart.Part> by lazy {
        if (contentType.startsWith("multipart/")) Multipart.parse(contentType, body) else emptyMap()
    }

    fun header(name: String): String = exchange.requestHeaders.getFirst(name).orEmpty()

    /** The bearer token of the Authorization header, or "" when absent. */
    val bearer: String get() = header("Authorization").trim().let {
        if (it.startsWith("Bearer ", ignoreCase = true)) it.substring(7).trim() else ""
    }

    /** A form field, else a query parameter, else a multipart text part; "" when absent. */
    fun param(name: String): String =
        form[name] ?: query[name] ?: parts[name]?.takeIf { it.filename.isEmpty() }?.text() ?: ""

    fun fields(): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        out.putAll(query)
        if (method != "GET") {
            out.putAll(form)
            out.putAll(json)
            parts.forEach { (name, part) ->
                out[name] = if (part.filename.isEmpty()) part.text() else "<${part.filename}: ${part.bytes.size} bytes>"
            }
        }
        return out
    }

    companion object {
        fun parseForm(raw: String): Map<String, String> = raw.split('&')
            .filter { it.isNotEmpty() }
            .associate {
                val name = it.substringBefore('=')
                val value = it.substringAfter('=', "")
                URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
    }
}
