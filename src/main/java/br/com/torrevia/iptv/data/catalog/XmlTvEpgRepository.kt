/*
 * Finds the programme airing right now on a given XMLTV channel for an Xtream-style provisioning.
 * It downloads the server's xmltv.php guide into a per-account disk cache and parses that file
 * with a pull parser. Only programmes whose time window contains the current instant are kept, in
 * a map keyed by the normalized channel id. That map is held in memory for ten minutes, and the
 * XML file is reused for six hours. A mutex lets one caller at a time download and parse, while
 * the fast path reads the volatile fields without taking the lock.
 */
package br.com.torrevia.iptv.data.catalog

import android.content.Context
import android.util.Xml
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

class XmlTvEpgRepository(
    context: Context,
    private val http: OkHttpClient,
) {
    /**
     * Cache files live under the app cache directory and are named by the account fingerprint, so
     * each server and username pair has its own file.
     */
    private val cacheDir: File = File(context.applicationContext.cacheDir, "acme_xmltv").apply { mkdirs() }
    private val mutex = Mutex()
    /**
     * These three fields are written only inside the mutex; a zero loadedAt means nothing has been
     * loaded yet.
     */
    @Volatile private var loadedFingerprint = ""
    @Volatile private var loadedAt = 0L
    @Volatile private var currentPrograms: Map<String, EpgNow> = emptyMap()

    /**
     * Returns null when provisioning is not ready or the id is blank; otherwise the answer comes
     * from the in-memory map, rebuilt first if it is stale.
     */
    suspend fun current(provisioning: IptvProvisioning, epgChannelId: String): EpgNow? = withContext(Dispatchers.IO) {
        if (!provisioning.isXtreamReady || epgChannelId.isBlank()) return@withContext null
        val fingerprint = fingerprint(provisioning)
        val now = System.currentTimeMillis()
        val memoryFresh = loadedFingerprint == fingerprint && now - loadedAt < MEMORY_TTL_MS
        if (memoryFresh) return@withContext currentPrograms[normalize(epgChannelId)]

        mutex.withLock {
            // Another caller may have refreshed the programs while this one waited for the lock.
            val lockedNow = System.currentTimeMillis()
            val stillFresh = loadedFingerprint == fingerprint && lockedNow - loadedAt < MEMORY_TTL_MS
            if (!stillFresh) {
                val file = ensureXml(provisioning, fingerprint)
                // A failed download or parse still stamps the fingerprint and time, so the empty
                // map is served without retrying until MEMORY_TTL_MS has passed.
                currentPrograms = if (file != null && file.exists() && file.length() > 0) {
                    runCatching { parseCurrentPrograms(file, lockedNow) }.getOrDefault(emptyMap())
                } else {
                    emptyMap()
                }
                loadedFingerprint = fingerprint
                loadedAt = lockedNow
            }
        }
        currentPrograms[normalize(epgChannelId)]
    }

    private fun ensureXml(provisioning: IptvProvisioning, fingerprint: String): File? {
        val out = File(cacheDir, "$fingerprint.xml")
        val now = System.currentTimeMillis()
        // A cached file is reused only if it holds 1 to MAX_XML_BYTES bytes and is at most
        // DISK_TTL_MS old.
        if (out.exists() && out.length() in 1..MAX_XML_BYTES && now - out.lastModified() <= DISK_TTL_MS) return out

        val base = provisioning.server.trimEnd('/')
        val url = "$base/xmltv.php".toHttpUrlOrNull()
            ?: return out.takeIf { it.exists() && it.length() > 0 }
        val request = Request.Builder()
            .url(
                url.newBuilder()
                    .addQueryParameter("username", provisioning.username)
                    .addQueryParameter("password", provisioning.password)
                    .build(),
            )
            .header("User-Agent", "AcmeIPTV/1.0.11")
            .header("Accept-Encoding", "identity")
            .build()
        val tmp = File(cacheDir, "$fingerprint.tmp")
        return runCatching {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("XMLTV HTTP ${response.code}")
                val body = response.body ?: throw IOException("XMLTV vazio")
                // contentLength is -1 when the size is unknown, which passes this check; the
                // running total below enforces the limit in that case.
                if (body.contentLength() > MAX_XML_BYTES) throw IOException("XMLTV maior que o limite")
                body.byteStream().use { input ->
                    FileOutputStream(tmp).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            if (total > MAX_XML_BYTES) throw IOException("XMLTV maior que o limite")
                            output.write(buffer, 0, read)
                        }
                        output.flush()
                    }
                }
            }
            // The download goes to a temporary file first, so a partial body never replaces the
            // cached XML. If the rename fails after this delete, the fallback below finds no file
            // and returns null.
            if (out.exists()) out.delete()
            if (!tmp.renameTo(out)) throw IOException("Não foi possível finalizar o cache XMLTV")
            out
        }.getOrElse {
            tmp.delete()
            out.takeIf { it.exists() && it.length() > 0 }
        }
    }

    /**
     * Returns one entry per channel. If several programmes for the same channel match nowMs, the
     * last one in the document wins.
     */
    private fun parseCurrentPrograms(file: File, nowMs: Long): Map<String, EpgNow> {
        val out = HashMap<String, EpgNow>(512)
        var channel = ""
        var start = 0L
        var stop = 0L
        var title = ""
        var description = ""
        var inProgramme = false
        var inText: String? = null

        // Patterns are tried in order: digits, a space, then an offset; digits directly followed
        // by an offset; and digits only, which uses the device's default time zone. They are
        // created per call because SimpleDateFormat is not thread-safe.
        val formats = arrayOf(
            SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT).apply { isLenient = true },
            SimpleDateFormat("yyyyMMddHHmmssZ", Locale.ROOT).apply { isLenient = true },
            SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).apply { isLenient = true },
        )

        FileInputStream(file).use { input ->
            val parser = Xml.newPullParser()
            parser.setInput(input, "UTF-8")
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "programme" -> {
                            channel = parser.getAttributeValue(null, "channel").orEmpty()
                            start = parseXmlTime(parser.getAttributeValue(null, "start").orEmpty(), formats)
                            stop = parseXmlTime(parser.getAttributeValue(null, "stop").orEmpty(), formats)
                            // A programme counts if it started at or before nowMs and either has
                            // no parsable stop or stops after nowMs; with start 20:00, stop 21:00
                            // and now 20:30, it is kept.
                            inProgramme = channel.isNotBlank() && start > 0 && start <= nowMs && (stop <= 0 || stop > nowMs)
                            title = ""
                            description = ""
                            inText = null
                        }
                        "title" -> if (inProgramme) inText = "title"
                        "desc" -> if (inProgramme) inText = "desc"
                    }
                    // Text can arrive in several TEXT events, so values are appended rather than
                    // assigned.
                    XmlPullParser.TEXT -> if (inProgramme) {
                        val value = parser.text.orEmpty()
                        when (inText) {
                            "title" -> title += value
                            "desc" -> description += value
                        }
                    }
                    XmlPullParser.END_TAG -> when (parser.name) {
                        "title", "desc" -> inText = null
                        "programme" -> {
                            if (inProgramme) {
                                out[normalize(channel)] = EpgNow(
                                    title = title.trim().ifBlank { "Programa" },
                                    description = description.trim(),
                                    startMs = start,
                                    endMs = stop,
                                )
                            }
                            channel = ""
                            inProgramme = false
                            inText = null
                        }
                    }
                }
                event = parser.next()
            }
        }
        return out
    }

    private fun parseXmlTime(raw: String, formats: Array<SimpleDateFormat>): Long {
        if (raw.isBlank()) return 0L
        val clean = raw.trim()
        for (format in formats) {
            // parse throws on a mismatch, which runCatching turns into null so the next pattern is
            // tried; results of zero or below are rejected as unparsed.
            val parsed = runCatching { format.parse(clean)?.time }.getOrNull()
            if (parsed != null && parsed > 0L) return parsed
        }
        return 0L
    }

    private fun fingerprint(provisioning: IptvProvisioning): String {
        // The password is not part of the key, so changing only the password reuses the same
        // cache. The key is the lowercase hex SHA-1 digest, 40 characters long.
        val raw = "${provisioning.server.trim().lowercase()}|${provisioning.username.trim()}"
        return MessageDigest.getInstance("SHA-1")
            .digest(raw.toByteArray())
            .joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
    }

    /**
     * Used on both stored and looked-up ids, so " Canal.BR" matches "canal.br".
     */
    private fun normalize(value: String): String = value.trim().lowercase(Locale.ROOT)

    companion object {
        // 10 minutes is 600,000 ms, 6 hours is 21,600,000 ms, and 35 MiB is 36,700,160 bytes.
        private const val MEMORY_TTL_MS = 10 * 60 * 1000L
        private const val DISK_TTL_MS = 6 * 60 * 60 * 1000L
        private const val MAX_XML_BYTES = 35L * 1024L * 1024L
    }
}
