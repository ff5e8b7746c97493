// Part of the stand-in for the app's backend and Xtream-style IPTV provider, which can't be had
// here: player_api.php, xmltv.php, the /live, /movie and /series stream paths and /images.
package br.com.torrevia.stubs

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** One programme of a channel's guide, in epoch milliseconds. */
internal class Programme(val channel: Map<String, Any?>, val startMs: Long, val endMs: Long, val title: String, val description: String)

internal class Provider(private val server: StandInServer, private val backend: Backend) {
    private val data = server.data
    private val images = ConcurrentHashMap<String, ByteArray>()
    private val added = (System.currentTimeMillis() / 1000 - 7 * 86_400).toString()

    fun handle(call: Call, path: String): Reply? {
        val segments = path.split('/')
        return when {
            path == "player_api.php" -> playerApi(call)
            path == "xmltv.php" -> xmltv(call)
            path.isEmpty() && call.query.containsKey("fields") -> geo(call)
            segments.first() in setOf("live", "movie", "series") && segments.size in 4..5 -> stream(segments)
            segments.first() == "images" && segments.size == 2 && path.endsWith(".png") -> image(segments[1].removeSuffix(".png"))
            else -> null
        }
    }

    /**
     * The geo-IP lookup the heartbeat makes (`/?fields=…`), answered for the caller's address
     * with the place in app.json "geo", keeping only the fields asked for.
     */
    private fun geo(call: Call): Reply {
        // The place comes from app.json "geo" whatever address the caller has, so every client
        // gets the same city and coordinates; a real geo-IP service locates the address it is
        // asked about.
        val geo = data.app.obj("geo").orEmpty()
        val all = linkedMapOf<String, Any?>(
            "success" to true,
            "ip" to call.remoteIp,
            "city" to geo.str("city"),
            "region" to geo.str("region"),
            "country" to geo.str("country"),
            "country_code" to geo.str("country_code"),
            "latitude" to geo.double("latitude"),
            "longitude" to geo.double("longitude"),
            "timezone" to mapOf("id" to geo.str("timezone")),
            "connection" to mapOf("asn" to geo.long("asn"), "org" to geo.str("org"), "isp" to geo.str("isp")),
        )
        val fields = call.query.getValue("fields").split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        return server.json(if (fields.isEmpty()) all else all.filterKeys { it in fields })
    }

    private fun checkCredentials(username: String, password: String) {
        backend.providerAccount(username, password)
            ?: throw Refusal(401, "Credenciais do provedor inválidas ou acesso inativo.", mapOf("user_info" to mapOf("auth" to 0)))
    }

    private val liveChannels get() = data.live.maps("channels")
    private val movies get() = data.movies.maps("movies")
    private val seriesList get() = data.series.maps("series")

    private fun playerApi(call: Call): Reply {
        checkCredentials(call.param("username"), call.param("password"))
        val category = call.param("category_id")
        fun List<Map<String, Any?>>.inCategory() = if (category.isBlank()) this else filter { it.str("category_id") == category }
        val body: Any? = when (val action = call.param("action")) {
            "get_live_categories" -> categories(data.live)
            "get_vod_categories" -> categories(data.movies)
            "get_series_categories" -> categories(data.series)
            "get_live_streams" -> liveChannels.inCategory().map(::liveStream)
            "get_vod_streams" -> movies.inCategory().map(::vodStream)
            "get_series" -> seriesList.inCategory().map(::seriesRow)
            "get_vod_info" -> vodInfo(call.param("vod_id"))
            "get_series_info" -> seriesInfo(call.param("series_id"))
            "get_short_epg" -> {
                val channel = channelFor(call) ?: throw Refusal(404, "Canal não encontrado.")
                val now = System.currentTimeMillis()
                // The limit defaults to 4 when missing or not a number, and values below 1 are
                // raised to 1.
                val limit = call.param("limit").toIntOrNull()?.coerceAtLeast(1) ?: 4
                mapOf("epg_listings" to programmes(channel, now).filter { it.endMs > now }.take(limit).map { listing(it, now) })
            }
            "get_simple_data_table" -> {
                val channel = channelFor(call) ?: throw Refusal(404, "Canal não encontrado.")
                val now = System.currentTimeMillis()
                mapOf("epg_listings" to programmes(channel, now).map { listing(it, now) })
            }
            else -> throw Refusal(400, "Ação desconhecida: $action")
        }
        return server.json(body)
    }

    private fun categories(source: Map<String, Any?>): List<Map<String, Any?>> = source.maps("categories").map {
        linkedMapOf("category_id" to it.str("category_id"), "category_name" to it.str("category_name"), "parent_id" to 0)
    }

    private fun liveStream(channel: Map<String, Any?>): Map<String, Any?> = linkedMapOf(
        "num" to channel.long("num"),
        "name" to channel.str("name"),
        "stream_type" to "live",
        "stream_id" to channel.long("stream_id"),
        "stream_icon" to channel.str("stream_icon"),
        "epg_channel_id" to channel.str("epg_channel_id"),
        "added" to added,
        "category_id" to channel.str("category_id"),
        "custom_sid" to "",
        "tv_archive" to 0,
        "direct_source" to "",
        "tv_archive_duration" to 0,
    )

    private fun vodStream(movie: Map<String, Any?>): Map<String, Any?> = linkedMapOf(
        "num" to movies.indexOf(movie) + 1,
        "name" to movie.str("name"),
        "stream_type" to "movie",
        "stream_id" to movie.long("stream_id"),
        "stream_icon" to movie.str("stream_icon"),
        "rating" to movie.str("rating"),
        "rating_5based" to movie.double("rating") / 2,
        "added" to added,
        "category_id" to movie.str("category_id"),
        "container_extension" to movie.str("container_extension").ifBlank { "mp4" },
        "custom_sid" to "",
        "direct_source" to "",
        "year" to movie.str("year"),
        "genre" to movie.str("genre"),
    )

    private fun seriesRow(series: Map<String, Any?>): Map<String, Any?> = linkedMapOf(
        "num" to seriesList.indexOf(series) + 1,
        "name" to series.str("name"),
        "series_id" to series.long("series_id"),
        "cover" to series.str("cover"),
        "plot" to series.str("plot"),
        "cast" to series.str("cast"),
        "director" to series.str("director"),
        "genre" to series.str("genre"),
        "releaseDate" to series.str("year") + "-01-01",
        "last_modified" to added,
        "rating" to series.str("rating"),
        "rating_5based" to series.double("rating") / 2,
        "backdrop_path" to listOf(series.str("backdrop")).filter { it.isNotBlank() },
        "youtube_trailer" to "",
        "episode_run_time" to series.str("episode_run_time"),
        "category_id" to series.str("category_id"),
        "year" to series.str("year"),
    )

    private fun vodInfo(id: String): Map<String, Any?> {
        val movie = movies.firstOrNull { it.str("stream_id") == id } ?: throw Refusal(404, "Filme não encontrado.")
        return linkedMapOf(
            "info" to linkedMapOf(
                "name" to movie.str("name"),
                "o_name" to movie.str("o_name").ifBlank { movie.str("name") },
                "cover_big" to movie.str("stream_icon"),
                "movie_image" to movie.str("stream_icon"),
                "backdrop_path" to listOf(movie.str("backdrop")).filter { it.isNotBlank() },
                "plot" to movie.str("plot"),
                "description" to movie.str("plot"),
                "rating" to movie.str("rating"),
                "releasedate" to movie.str("year") + "-01-01",
                "year" to movie.str("year"),
                "duration" to movie.str("duration"),
                "duration_secs" to movie.long("duration_secs"),
                "genre" to movie.str("genre"),
                "director" to movie.str("director"),
                "cast" to movie.str("cast"),
                "actors" to movie.str("cast"),
                "country" to movie.str("country"),
            ),
            "movie_data" to linkedMapOf(
                "stream_id" to movie.long("stream_id"),
                "name" to movie.str("name"),
                "added" to added,
                "category_id" to movie.str("category_id"),
                "container_extension" to movie.str("container_extension").ifBlank { "mp4" },
            ),
        )
    }

    private fun seriesInfo(id: String): Map<String, Any?> {
        val series = seriesList.firstOrNull { it.str("series_id") == id } ?: throw Refusal(404, "Série não encontrada.")
        val seasons = series.maps("seasons")
        return linkedMapOf(
            "seasons" to seasons.map {
                linkedMapOf(
                    "season_number" to it.long("season_number"),
                    "name" to it.str("name").ifBlank { "Temporada ${it.long("season_number")}" },
                    "episode_count" to it.maps("episodes").size,
                    "cover" to series.str("cover"),
                    "air_date" to series.str("year") + "-01-01",
                )
            },
            "info" to seriesRow(series),
            "episodes" to seasons.associate { season ->
                season.str("season_number") to season.maps("episodes").map { episode ->
                    linkedMapOf(
                        "id" to episode.str("id"),
                        "episode_num" to episode.long("episode_num"),
                        "title" to episode.str("title"),
                        "container_extension" to episode.str("container_extension").ifBlank { "mp4" },
                        "info" to linkedMapOf(
                            "movie_image" to "/images/still_${episode.str("id")}.png",
                            "plot" to episode.str("plot"),
                            "duration_secs" to episode.long("duration_secs"),
                            "duration" to clock(episode.long("duration_secs")),
                            "rating" to series.str("rating"),
                            "releasedate" to series.str("year") + "-01-01",
                        ),
                        "custom_sid" to "",
                        "added" to added,
                        "season" to season.long("season_number"),
                        "direct_source" to "",
                    )
                }
            },
        )
    }

    private fun channelFor(call: Call): Map<String, Any?>? {
        val streamId = call.param("stream_id")
        val epgId = call.param("epg_channel_id")
        return when {
            streamId.isNotBlank() -> liveChannels.firstOrNull { it.str("stream_id") == streamId }
            epgId.isNotBlank() -> liveChannels.firstOrNull { it.str("epg_channel_id").equals(epgId.trim(), ignoreCase = true) }
            else -> null
        }
    }

    /**
     * The channel's guide around [nowMs]: its programme list repeats back to back, aligned to the
     * epoch, from two hours before now to a day after.
     */
    fun programmes(channel: Map<String, Any?>, nowMs: Long): List<Programme> {
        val list = channel.maps("programmes").filter { it.long("minutes") > 0 }
        if (list.isEmpty()) return emptyList()
        val cycle = list.sumOf { it.long("minutes") } * 60_000L
        // The guide is not a real schedule: the channel's list repeats back to back in cycles
        // counted from the epoch. For example, a 90-minute list starts a cycle at each multiple of
        // 90 minutes since the epoch. Generation begins one cycle before the current one, so the
        // two-hour look-back is covered whenever a cycle is at least two hours long.
        var start = nowMs - nowMs % cycle - cycle
        val out = ArrayList<Programme>()
        while (start < nowMs + 86_400_000L) {
            for (row in list) {
                val end = start + row.long("minutes") * 60_000L
                if (end > nowMs - 2 * 3_600_000L && start < nowMs + 86_400_000L) {
                    out += Programme(channel, start, end, row.str("title"), row.str("description"))
                }
                start = end
            }
        }
        return out
    }

    private fun listing(programme: Programme, nowMs: Long): Map<String, Any?> {
        val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US).withZone(ZoneOffset.UTC)
        fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))
        return linkedMapOf(
            "id" to "${programme.channel.str("stream_id")}${programme.startMs / 1000}",
            "epg_id" to programme.channel.str("stream_id"),
            "title" to b64(programme.title),
            "lang" to "pt",
            "start" to format.format(Instant.ofEpochMilli(programme.startMs)),
            "end" to format.format(Instant.ofEpochMilli(programme.endMs)),
            "description" to b64(programme.description),
            "channel_id" to programme.channel.str("epg_channel_id"),
            "start_timestamp" to (programme.startMs / 1000).toString(),
            "stop_timestamp" to (programme.endMs / 1000).toString(),
            "now_playing" to if (programme.startMs <= nowMs && nowMs < programme.endMs) 1 else 0,
            "has_archive" to 0,
        )
    }

    private fun xmltv(call: Call): Reply {
        checkCredentials(call.param("username"), call.param("password"))
        val now = System.currentTimeMillis()
        val time = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z", Locale.US).withZone(ZoneOffset.UTC)
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"TorreVia stand-in\">\n")
        val guided = liveChannels.filter { it.str("epg_channel_id").isNotBlank() }
        guided.forEach {
            xml.append("  <channel id=\"${esc(it.str("epg_channel_id"))}\"><display-name>${esc(it.str("name"))}</display-name></channel>\n")
        }
        guided.forEach { channel ->
            programmes(channel, now).forEach {
                xml.append("  <programme start=\"${time.format(Instant.ofEpochMilli(it.startMs))}\" stop=\"${time.format(Instant.ofEpochMilli(it.endMs))}\"")
                    .append(" channel=\"${esc(channel.str("epg_channel_id"))}\"><title lang=\"pt\">${esc(it.title)}</title>")
                    .append("<desc lang=\"pt\">${esc(it.description)}</desc></programme>\n")
            }
        }
        xml.append("</tv>\n")
        return Reply(200, "application/xml; charset=utf-8", xml.toString().toByteArray(Charsets.UTF_8))
    }

    private fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** `/live|movie|series/<user>/<pass>/<id>.<ext>`, or `…/<id>/<n>.ts` for an HLS segment. */
    private fun stream(segments: List<String>): Reply {
        val (kind, username, password) = segments
        checkCredentials(username, password)
        // Any numbered segment under a known id is served, even one no playlist listed.
        val segment = segments.size == 5
        val id = if (segment) segments[3] else segments[3].substringBeforeLast('.')
        val ext = if (segment) "ts" else segments[3].substringAfterLast('.', "")
        val durationSecs = when (kind) {
            "live" -> liveChannels.firstOrNull { it.str("stream_id") == id }?.let { 0L }
            "movie" -> movies.firstOrNull { it.str("stream_id") == id }?.long("duration_secs")
            else -> seriesList.flatMap { it.maps("seasons") }.flatMap { it.maps("episodes") }
                .firstOrNull { it.str("id") == id }?.long("duration_secs")
        } ?: throw Refusal(404, "Conteúdo não encontrado.")
        val base = "/$kind/$username/$password/$id"
        return when {
            // Every segment, whatever its number, is the same transport stream of stuffing packets
            // with no pictures; a real provider's segments carry the video.
            segment -> Reply(200, "video/mp2t", Media.transportStream())
            ext == "m3u8" && kind == "live" -> {
                // The live window moves with the clock: the sequence number goes up by one every 4
                // seconds, and each playlist lists three 4-second segments from that number on.
                val sequence = System.currentTimeMillis() / 4_000L
                val playlist = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:$sequence\n")
                (0 until 3).forEach { playlist.append("#EXTINF:4.000,\n$base/${sequence + it}.ts\n") }
                Reply(200, "application/vnd.apple.mpegurl", playlist.toString().toByteArray())
            }
            ext == "m3u8" -> {
                // A VOD playlist lists one 10-second segment per 10 seconds of duration, kept
                // between 1 and 6 segments. For example, a 3600-second movie gives 6 segments, a
                // full minute, not the whole film.
                val count = (durationSecs / 10).coerceIn(1, 6)
                val playlist = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n")
                (0 until count).forEach { playlist.append("#EXTINF:10.000,\n$base/$it.ts\n") }
                Reply(200, "application/vnd.apple.mpegurl", playlist.append("#EXT-X-ENDLIST\n").toString().toByteArray())
            }
            // A single-file stream (live .ts, movie or episode file) is a WAV tone the player can open,
            // of the item's length up to two minutes (a live channel: a minute), so that a movie can stop
            // midway and be resumed from continue watching.
            else -> Reply(200, "audio/wav", Media.wav(if (durationSecs > 0) durationSecs.coerceAtMost(120) else 60))
        }
    }

    /** A placeholder PNG; its size follows the name (posters, backdrops, previews, logos). */
    private fun image(name: String): Reply {
        val bytes = images.getOrPut(name) {
            val (width, height) = when {
                name.startsWith("preview_") -> 800 to 360
                name.startsWith("backdrop") || name.startsWith("bg_") || name.startsWith("banner") || name.startsWith("still_") -> 320 to 180
                name.startsWith("poster") || name.startsWith("cover") || name.startsWith("tile_") -> 120 to 180
                else -> 96 to 96
            }
            Media.placeholderPng(name, width, height)
        }
        return Reply(200, "image/png", bytes, mapOf("Cache-Control" to "max-age=86400"))
    }

    private fun clock(seconds: Long): String = "%02d:%02d:%02d".format(seconds / 3600, seconds % 3600 / 60, seconds % 60)
}
