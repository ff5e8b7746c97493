// Part of the stand-in for the app's backend and IPTV provider, which can't be had here: the data
// folder it answers from (JSON files), and the small JSON helpers it reads and writes them with.
package br.com.torrevia.stubs

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import okio.Buffer
import java.io.File

/**
 * The JSON files of the data folder. A file missing from the folder is read from the shipped data
 * (system property `torrevia.stubs.data`, default `stubs/data`), so a test's folder may hold only
 * the files it changes (e.g. an accounts.json with a paid account).
 */
internal class StandInData(private val dir: File) {
    val accounts: List<Map<String, Any?>> = list("accounts.json")
    val devices: List<Map<String, Any?>> = list("devices.json")
    val plans: List<Map<String, Any?>> = list("plans.json")
    val referrals: Map<String, Any?> = obj("referrals.json")
    val banners: Map<String, Any?> = obj("banners.json")
    val app: Map<String, Any?> = obj("app.json")
    val update: Map<String, Any?> = obj("app_update.json")
    val live: Map<String, Any?> = obj("live.json")
    val movies: Map<String, Any?> = obj("movies.json")
    val series: Map<String, Any?> = obj("series.json")
    val football: Map<String, Any?> = obj("football.json")

    fun account(username: String): Map<String, Any?>? =
        accounts.firstOrNull { it.str("username").equals(username.trim(), ignoreCase = true) }

    private fun file(name: String): File? {
        val own = File(dir, name)
        if (own.isFile) return own
        val shipped = File(System.getProperty("torrevia.stubs.data", "stubs/data"), name)
        return shipped.takeIf { it.isFile }
    }

    private fun read(name: String): Any? = file(name)?.let { Json.read(it.readBytes()) }

    @Suppress("UNCHECKED_CAST")
    private fun list(name: String): List<Map<String, Any?>> = (read(name) as? List<Map<String, Any?>>).orEmpty()

    @Suppress("UNCHECKED_CAST")
    private fun obj(name: String): Map<String, Any?> = (read(name) as? Map<String, Any?>).orEmpty()
}

internal object Json {
    /** Parses JSON; whole numbers come back as Long, others as Double. */
    fun read(bytes: ByteArray): Any? = whole(JsonReader.of(Buffer().write(bytes)).readJsonValue())

    fun write(value: Any?): ByteArray {
        val buffer = Buffer()
        JsonWriter.of(buffer).use { it.jsonValue(value) }
        return buffer.readByteArray()
    }

    private fun whole(value: Any?): Any? = when (value) {
        is Double -> if (value == Math.floor(value) && !value.isInfinite() && Math.abs(value) < 1e15) value.toLong() else value
        is Map<*, *> -> value.entries.associate { it.key.toString() to whole(it.value) }
        is List<*> -> value.map(::whole)
        else -> value
    }
}

internal fun Map<String, Any?>.str(key: String): String = when (val v = this[key]) {
    null -> ""
    is String -> v
    else -> v.toString()
}

internal fun Map<String, Any?>.long(key: String): Long = when (val v = this[key]) {
    is Number -> v.toLong()
    is String -> v.toLongOrNull() ?: 0L
    else -> 0L
}

internal fun Map<String, Any?>.int(key: String): Int = long(key).toInt()

internal fun Map<String, Any?>.double(key: String): Double = when (val v = this[key]) {
    is Number -> v.toDouble()
    is String -> v.toDoubleOrNull() ?: 0.0
    else -> 0.0
}

internal fun Map<String, Any?>.bool(key: String): Boolean = when (val v = this[key]) {
    is Boolean -> v
    is Number -> v.toLong() != 0L
    is String -> v == "1" || v.equals("true", ignoreCase = true)
    else -> false
}

@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.maps(key: String): List<Map<String, Any?>> =
    (this[key] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>()

@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.obj(key: String): Map<String, Any?>? = this[key] as? Map<String, Any?>

internal fun Map<String, Any?>.strings(key: String): List<String> =
    (this[key] as? List<*>).orEmpty().mapNotNull { it?.toString() }
