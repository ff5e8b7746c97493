/*
 * Talks to the provider's player_api.php. playerApi builds every query with the credentials. Large
 * list answers are saved to a temporary file and streamed through JsonReader by readDownloaded,
 * while fetchAny parses small detail answers in memory. stageType writes one content type's rows
 * under a __sync_ prefix, which keeps them apart from rows of the plain type; syncAll hands the
 * whole run to SyncAllTask. Details and episodes are built from loose JSON maps through
 * firstString and scalarText, which absorb differing key names and number types. Classification
 * runs on stored rows in bounded batches, and on a single row when its details bring a genre.
 */
package br.com.torrevia.iptv.data.catalog

import android.content.Context
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import com.squareup.moshi.JsonReader
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.buffer
import okio.source

/**
 * Client of the Xtream-style IPTV provider named by the provisioning (`player_api.php`, with the
 * credentials in the query). It stages the catalog download into [db], reads details, episodes
 * and EPG, and keeps the Kids/Anime classification of stored rows current.
 */
class XtreamCatalogClient(
    context: Context,
    private val http: OkHttpClient,
    internal val db: TorreViaDatabase,
) {
    /**
     * Scratch directory for downloaded list answers; readDownloaded deletes each file after
     * reading it.
     */
    private val syncDir = File(context.applicationContext.cacheDir, "catalog_sync")

    internal val xmlTv = XmlTvEpgRepository(context, http)

    /** Without the classification assets the index is empty, so only the rules classify. */
    internal val classificationIndex: CatalogClassificationIndex by lazy {
        // The lazy delegate loads the assets on first use, not when the client is built.
        try {
            CatalogClassificationIndex(context.applicationContext)
        } catch (_: IOException) {
            // An IOException while loading the assets gives an empty index instead of failing
            // classification.
            CatalogClassificationIndex(emptySequence(), emptySequence())
        }
    }

    /** One content type downloaded under [stagingType], with the categories to publish. */
    internal data class StagedCatalogType(
        val type: String,
        val stagingType: String,
        val categories: List<CategoryEntity>,
    )

    /** Downloads live, movies and series, then publishes them together. */
    suspend fun syncAll(provisioning: IptvProvisioning, onProgress: suspend (Int, String) -> Unit) =
        SyncAllTask(provisioning, onProgress, this)()

    /**
     * Downloads one type's categories and items into rows of type `__sync_<type>`. A full list
     * that fails in a recoverable way is loaded again category by category. Failures come out
     * as [CatalogStageFailure], whose message names the content.
     */
    internal suspend fun stageType(
        provisioning: IptvProvisioning,
        type: String,
        categoriesAction: String,
        streamsAction: String,
        onItemCount: suspend (Int) -> Unit,
    ): StagedCatalogType = withContext(Dispatchers.IO) {
        /**
         * Example: live becomes __sync_live, and readCatalogItem keys its rows "__sync_live:<id>".
         */
        val stagingType = "__sync_$type"
        try {
            val listed = ArrayList<CategoryEntity>()
            // Categories are read first because their names feed the classification of each item
            // through categoryNames.
            readDownloaded(playerApi(provisioning, categoriesAction)) { reader ->
                reader.beginArray()
                while (reader.hasNext()) reader.readCategoryRow(listed, type)
                reader.endArray()
            }
            val categoryNames = listed.associate { it.id to it.name }
            // Clears rows left by an earlier run of this type before any item is written.
            db.catalogDao().clearType(stagingType)
            // One timestamp for the whole type, stored as updatedAt on every staged row.
            val syncStartedAt = System.currentTimeMillis()
            val batch = ArrayList<CatalogItemEntity>(200)
            // Filled by loadCatalogResponse and used at the end to choose which categories are
            // published.
            val discovered = LinkedHashSet<String>()
            // A counter shared with loadCatalogResponse across every call of loadItems.
            val count = Ref.IntRef()
            // An empty query asks for the full list; a category_id query asks for one category.
            val loadItems: suspend (Map<String, String>) -> Unit = { query ->
                readDownloaded(playerApi(provisioning, streamsAction, query)) { reader ->
                    reader.beginArray()
                    while (reader.hasNext()) {
                        loadCatalogResponse(reader, stagingType, syncStartedAt, type, batch, discovered, count, onItemCount, categoryNames)
                    }
                    reader.endArray()
                }
                if (batch.isNotEmpty()) {
                    // toList passes a copy, so the clear below does not empty the list given to
                    // upsertAll.
                    db.catalogDao().upsertAll(batch.toList())
                    batch.clear()
                }
            }
            // reset empties the staging rows, the buffer, the discovered set and the counter, so
            // any pass that follows it starts from nothing.
            CatalogLoadRecovery.load(
                categoryIds = listed.map { it.id },
                reset = {
                    db.catalogDao().clearType(stagingType)
                    batch.clear()
                    discovered.clear()
                    count.element = 0
                },
                full = { loadItems(emptyMap()) },
                split = { categoryId -> loadItems(mapOf("category_id" to categoryId)) },
                onFallback = { reportInitialItemCount(onItemCount) },
            )
            // Only categories that received items are published, in the provider's order.
            StagedCatalogType(type, stagingType, listed.filter { it.id in discovered })
        } catch (error: CancellationException) {
            // Rethrown unchanged so that cancellation is not reported as a sync failure.
            throw error
        } catch (error: CatalogStageFailure) {
            throw error
        } catch (error: Throwable) {
            // Any other error is wrapped once with the type, so its message names the content.
            throw CatalogStageFailure(type, error)
        }
    }

    /**
     * Brings stored movie and series rows up to [CatalogClassification.VERSION]. Returns true
     * when any row was reclassified.
     */
    suspend fun classifyStoredCatalog(): Boolean = withContext(Dispatchers.IO) {
        var changed = false
        // Category names are loaded once per type and reused across batches.
        val categoryNames = HashMap<String, Map<String, String>>()
        // Bounded, because a row updated meanwhile keeps its old version (the update checks
        // updatedAt) and would be read again.
        repeat(CLASSIFY_MAX_ROUNDS) {
            // Asks for up to CLASSIFY_BATCH rows that are not yet at VERSION.
            val rows = db.catalogDao().unclassified(CatalogClassification.VERSION, CLASSIFY_BATCH)
            if (rows.isEmpty()) return@withContext changed
            val classified = rows.map { row ->
                val names = categoryNames.getOrPut(row.type) {
                    db.categoryDao().all(row.type).associate { it.id to it.name }
                }
                // A row whose category is not found is classified with an empty category name.
                classificationIndex.classify(row, names[row.categoryId].orEmpty())
            }
            updateStoredClassifications(classified)
            changed = true
            // A short batch means no rows are left waiting, so the loop ends without another
            // query.
            if (rows.size < CLASSIFY_BATCH) return@withContext changed
        }
        // Reached after CLASSIFY_MAX_ROUNDS full batches, at most 200 × 500 = 100,000 rows. Any
        // remaining rows wait for the next call.
        changed
    }

    /**
     * Reclassifies a stored row with the genre found in its details. Returns true when the
     * genre or the Kids/Anime flags changed.
     */
    suspend fun storeClassificationMetadata(row: CatalogItemEntity, genre: String): Boolean {
        val categoryName = db.categoryDao().find(row.type, row.categoryId)?.name.orEmpty()
        // The row's own genre wins, and the details genre only fills a blank one. Example: row
        // genre "" with details "Drama" classifies with "Drama".
        val updated = classificationIndex.classify(row.copy(genre = row.genre.ifBlank { genre }), categoryName)
        // Nothing is written when neither the genre nor the flags change.
        if (updated.genre == row.genre && updated.specialFlags == row.specialFlags) return false
        updateStoredClassifications(listOf(updated))
        return true
    }

    /** `get_vod_info`: the movie's `info` block. */
    suspend fun fetchMovieDetails(provisioning: IptvProvisioning, item: CatalogItemEntity): MovieDetails {
        // An answer that is not an object is a format failure. A missing info or movie_data block
        // becomes an empty map, so its fields read as "".
        val root = fetchAny(provisioning, "get_vod_info", "vod_id", item.id) as? Map<*, *> ?: throw CatalogFormatFailure()
        val info = root["info"] as? Map<*, *> ?: emptyMap<String, Any?>()
        val movie = root["movie_data"] as? Map<*, *> ?: emptyMap<String, Any?>()
        // The title falls back from info, to movie_data, to the stored row's title.
        return MovieDetails(
            id = item.id,
            title = info.firstString("name", "title").ifBlank { movie.firstString("name").ifBlank { item.title } },
            poster = info.firstString("cover_big", "movie_image"),
            backdrop = firstOf(info["backdrop_path"]),
            plot = info.firstString("plot", "description"),
            rating = info.firstString("rating"),
            year = yearOf(info.firstString("releasedate", "release_date", "year")),
            duration = info.firstString("duration"),
            genre = info.firstString("genre"),
            director = info.firstString("director"),
            cast = info.firstString("cast", "actors"),
        )
    }

    /** `get_series_info`: the series' `info` block. */
    suspend fun fetchSeriesDetails(provisioning: IptvProvisioning, item: CatalogItemEntity): MovieDetails {
        // This call and fetchSeriesEpisodes each make their own get_series_info request through
        // seriesInfo.
        val info = seriesInfo(provisioning, item)["info"] as? Map<*, *> ?: emptyMap<String, Any?>()
        // The year is the first 19xx or 20xx group in the text. Example: "2019-05-03" gives
        // "2019".
        return MovieDetails(
            id = item.id,
            title = info.firstString("name", "title").ifBlank { item.title },
            poster = info.firstString("cover", "cover_big"),
            backdrop = firstOf(info["backdrop_path"]),
            plot = info.firstString("plot", "description"),
            rating = info.firstString("rating"),
            year = yearOf(info.firstString("releaseDate", "release_date", "releasedate", "year")),
            duration = info.firstString("episode_run_time", "duration"),
            genre = info.firstString("genre"),
            director = info.firstString("director"),
            cast = info.firstString("cast", "actors"),
        )
    }

    /** `get_series_info`: every episode of every season, ordered by season and episode. */
    suspend fun fetchSeriesEpisodes(provisioning: IptvProvisioning, series: CatalogItemEntity): List<SeriesEpisodeEntity> {
        // One timestamp for every episode of this answer.
        val now = System.currentTimeMillis()
        // Providers send the seasons as an object keyed by season number, some as a list.
        val seasons: List<Pair<String, Any?>> = when (val episodes = seriesInfo(provisioning, series)["episodes"]) {
            is Map<*, *> -> episodes.map { (season, rows) -> season.toString() to rows }
            is List<*> -> episodes.map { "" to it }
            else -> emptyList()
        }
        // A season that is not a list is dropped, and so is a row that is not an object or has no
        // id.
        return seasons.flatMap { (seasonKey, rows) ->
            (rows as? List<*>).orEmpty().mapNotNull { raw ->
                val row = raw as? Map<*, *> ?: return@mapNotNull null
                val id = row.firstString("id", "stream_id")
                if (id.isBlank()) return@mapNotNull null
                // The row's own season wins over the map key. A list-shaped answer has the key "",
                // so a row without a season gets 0.
                val season = row.firstString("season").ifBlank { seasonKey }.toIntOrNull() ?: 0
                // A missing or non-numeric episode_num becomes 0.
                val episode = row.firstString("episode_num").toIntOrNull() ?: 0
                val info = row["info"] as? Map<*, *> ?: emptyMap<String, Any?>()
                // Example: id 77 in season 2, episode 5 gives the key episode:77:s2:e5.
                SeriesEpisodeEntity(
                    key = "episode:$id:s$season:e$episode",
                    id = id,
                    seriesId = series.id,
                    seriesTitle = series.title,
                    seasonNumber = season,
                    episodeNumber = episode,
                    title = row.firstString("title"),
                    poster = info.firstString("movie_image", "cover_big"),
                    containerExt = row.firstString("container_extension"),
                    plot = info.firstString("plot", "description"),
                    rating = info.firstString("rating"),
                    releaseDate = info.firstString("releasedate", "release_date", "air_date"),
                    durationText = info.firstString("duration"),
                    updatedAt = now,
                )
            }
        }.sortedWith(SeriesEpisodeThenEpisodeComparator(SeriesEpisodeSeasonComparator()))
    }

    private suspend fun seriesInfo(provisioning: IptvProvisioning, item: CatalogItemEntity): Map<*, *> =
        fetchAny(provisioning, "get_series_info", "series_id", item.id) as? Map<*, *> ?: throw CatalogFormatFailure()

    /**
     * One `player_api.php` call answered in JSON, parsed into maps, lists and scalars. A non-2xx
     * answer or a timeout throws.
     */
    internal suspend fun fetchAny(
        provisioning: IptvProvisioning,
        action: String,
        idParam: String,
        idValue: String,
        extra: Map<String, String> = emptyMap(),
        timeoutSeconds: Long = 20L,
    ): Any? = withContext(Dispatchers.IO) {
        // The derived client keeps the base client's settings and adds a timeout of timeoutSeconds
        // for the whole call.
        val client = http.newBuilder().callTimeout(timeoutSeconds, TimeUnit.SECONDS).build()
        // In the map sum the extra entries come last, so an extra entry with the same name
        // replaces the id pair.
        client.newCall(Request.Builder().url(playerApi(provisioning, action, mapOf(idParam to idValue) + extra)).build())
            .execute()
            .use { response ->
                if (!response.isSuccessful) throw CatalogServerFailure(response.code)
                val body = response.body ?: throw CatalogFormatFailure()
                try {
                    // readJsonValue yields maps, lists, strings, Doubles, booleans or null.
                    // Malformed, mistyped or truncated JSON becomes a format failure.
                    JsonReader.of(body.source()).readJsonValue()
                } catch (error: JsonDataException) {
                    throw CatalogFormatFailure(error)
                } catch (error: JsonEncodingException) {
                    throw CatalogFormatFailure(error)
                } catch (error: EOFException) {
                    throw CatalogFormatFailure(error)
                }
            }
    }

    /** The EPG rows of an answer: `{"epg_listings": [...]}` or a bare list. */
    internal fun epgListings(root: Any?): List<Any?> = when (root) {
        is Map<*, *> -> (root["epg_listings"] as? List<*>).orEmpty()
        is List<*> -> root
        else -> emptyList()
    }

    /** The first non-blank value among [keys], as text; "" when none. */
    internal fun Map<*, *>.firstString(vararg keys: String): String {
        // scalarText trims each value, so a key holding only spaces is skipped like a missing one.
        // Example: {"name":" ","title":"X"} with ("name","title") gives X.
        for (key in keys) {
            val value = scalarText(this[key])
            if (value.isNotBlank()) return value
        }
        return ""
    }

    /** Epoch seconds, epoch milliseconds or `yyyy-MM-dd HH:mm:ss` (UTC) to epoch ms; 0 when invalid. */
    internal fun parseEpgTime(raw: String): Long {
        val text = raw.trim()
        if (text.isEmpty()) return 0L
        // Whole numbers of up to 10 characters are seconds and longer ones are milliseconds.
        // Example: 1700000000 becomes 1700000000000.
        text.toLongOrNull()?.let { return if (text.length <= 10) it * 1000L else it }
        return try {
            // A new formatter on every call. Text that does not begin with this pattern gives 0,
            // while extra text after the seconds is ignored.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(text)?.time ?: 0L
        } catch (_: java.text.ParseException) {
            0L
        }
    }

    /** Providers send EPG titles and descriptions in base64; other text comes back as given. */
    internal fun decodeMaybeBase64(raw: String): String {
        val text = raw.trim()
        // Only base64-shaped text is tried: its length must be a multiple of 4, using base64
        // letters with at most two '=' at the end. Some ordinary words pass this check and are
        // caught by the checks below.
        if (text.isEmpty() || text.length % 4 != 0 || !BASE64_TEXT.matches(text)) return raw
        val bytes = try {
            Base64.getDecoder().decode(text)
        } catch (_: IllegalArgumentException) {
            return raw
        }
        val decoded = try {
            // Strict UTF-8 decoding rejects bytes that are not valid text, and the input is then
            // returned unchanged.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: CharacterCodingException) {
            return raw
        }
        // Control characters other than newline, carriage return and tab mark a false match, so
        // the raw, untrimmed input is kept.
        return if (decoded.any { it.isISOControl() && it != '\n' && it != '\r' && it != '\t' }) raw else decoded
    }

    /**
     * Reads one item of a streams list (`get_live_streams`, `get_vod_streams`, `get_series`) as a
     * row of [stagingType]; null when it has no id.
     */
    internal fun readCatalogItem(reader: JsonReader, stagingType: String, syncStartedAt: Long): CatalogItemEntity? {
        // An entry that is not an object is skipped whole, leaving the reader at the next element
        // of the array.
        if (reader.peek() != JsonReader.Token.BEGIN_OBJECT) {
            reader.skipValue()
            return null
        }
        // Gets the plain type back from the staging name, for example series from __sync_series,
        // to choose the id and poster keys.
        val type = stagingType.removePrefix("__sync_")
        val fields = HashMap<String, String>()
        reader.beginObject()
        // Only ITEM_FIELDS are kept as text. backdrop_path may be a list and keeps its first
        // scalar, and any other key is skipped.
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "backdrop_path" -> fields[name] = firstScalarString(reader)
                in ITEM_FIELDS -> fields[name] = scalarString(reader)
                else -> skipValueIterative(reader)
            }
        }
        reader.endObject()
        // Gives the first non-blank field among the names, so a blank stream_id falls through to
        // the next name.
        fun field(vararg names: String) = names.firstNotNullOfOrNull { fields[it]?.takeIf(String::isNotBlank) }.orEmpty()
        // Series rows prefer series_id and fall back to stream_id, while other types use stream_id
        // only.
        val id = if (type == "series") field("series_id", "stream_id") else field("stream_id")
        if (id.isBlank()) return null
        // The row starts with no flags and classificationVersion 0, which means it carries no
        // classification yet. A num that is not numeric gives channel 0.
        return CatalogItemEntity(
            key = "$stagingType:$id",
            id = id,
            type = stagingType,
            categoryId = field("category_id"),
            title = field("name", "title"),
            poster = if (type == "series") field("cover", "stream_icon") else field("stream_icon", "cover"),
            backdrop = field("backdrop_path"),
            containerExt = field("container_extension"),
            rating = field("rating"),
            releaseYear = yearOf(field("year", "release_date", "releaseDate", "releasedate")),
            channelNumber = field("num").toIntOrNull() ?: 0,
            epgChannelId = field("epg_channel_id"),
            updatedAt = syncStartedAt,
            originalTitle = "",
            genre = field("genre"),
            productionCountries = "",
            specialFlags = 0,
            classificationVersion = 0,
        )
    }

    /**
     * A server that is not a valid http(s) URL is reported as a connection failure before any
     * request is made.
     */
    private fun playerApi(provisioning: IptvProvisioning, action: String, query: Map<String, String> = emptyMap()): HttpUrl {
        val base = "${provisioning.server.trimEnd('/')}/player_api.php".toHttpUrlOrNull()
            ?: throw CatalogConnectionFailure(IOException("Servidor inválido"))
        // addQueryParameter encodes each value, so credentials with reserved characters survive in
        // the query.
        return base.newBuilder()
            .addQueryParameter("username", provisioning.username)
            .addQueryParameter("password", provisioning.password)
            .addQueryParameter("action", action)
            .apply { query.forEach { (name, value) -> addQueryParameter(name, value) } }
            .build()
    }

    /** Downloads [url] to a temporary file and reads it as JSON; unreadable JSON is a format failure. */
    private suspend fun readDownloaded(url: HttpUrl, read: suspend (JsonReader) -> Unit) {
        // Each call makes its own download into syncDir.
        val file = CatalogResponseDownload(http, syncDir).download(Request.Builder().url(url).build())
        try {
            // use closes the reader and its file source before finally deletes the file.
            JsonReader.of(file.source().buffer()).use { read(it) }
        } catch (error: JsonDataException) {
            throw CatalogFormatFailure(error)
        } catch (error: JsonEncodingException) {
            throw CatalogFormatFailure(error)
        } catch (error: EOFException) {
            throw CatalogFormatFailure(error)
        } finally {
            // Runs after both success and failure, so no answer file is left once the download has
            // returned.
            file.delete()
        }
    }

    /**
     * backdrop_path may be a list of addresses or a single one; a list gives its first non-blank
     * entry.
     */
    private fun firstOf(value: Any?): String = when (value) {
        is List<*> -> value.firstNotNullOfOrNull { scalarText(it).takeIf(String::isNotBlank) }.orEmpty()
        else -> scalarText(value)
    }

    /**
     * No match gives "". Example: "03/2014" gives 2014.
     */
    private fun yearOf(value: String): String = YEAR.find(value)?.value.orEmpty()

    private companion object {
        const val CLASSIFY_BATCH = 500
        const val CLASSIFY_MAX_ROUNDS = 200
        val YEAR = Regex("(?:19|20)\\d{2}")
        val BASE64_TEXT = Regex("^[A-Za-z0-9+/]+={0,2}$")
        // Keys that readCatalogItem keeps. backdrop_path is handled on its own, and any other key
        // is skipped unread.
        val ITEM_FIELDS = setOf(
            "stream_id", "series_id", "name", "title", "stream_icon", "cover", "container_extension",
            "rating", "year", "release_date", "releaseDate", "releasedate", "num", "epg_channel_id",
            "category_id", "genre",
        )
    }
}

/**
 * Shorter name for the nested staged type, used by callers in this package.
 */
internal typealias StagedCatalog = XtreamCatalogClient.StagedCatalogType

/** A JSON scalar as text (numbers as written, booleans as true/false); "" for null, objects and lists. */
internal fun scalarString(reader: JsonReader): String = when (reader.peek()) {
    // Numbers come back as text through nextString and are not converted to Double.
    JsonReader.Token.STRING, JsonReader.Token.NUMBER -> reader.nextString()
    JsonReader.Token.BOOLEAN -> reader.nextBoolean().toString()
    // Null is consumed so the reader moves on, and it becomes an empty string.
    JsonReader.Token.NULL -> reader.nextNull<Any>().let { "" }
    else -> {
        // Objects and lists are consumed whole, so the caller's loop stays aligned with the next
        // name.
        skipValueIterative(reader)
        ""
    }
}

/** Skips the next value, however deeply nested, without recursion. */
internal fun skipValueIterative(reader: JsonReader) {
    // Moshi's skipValue consumes the whole value at the reader's position, nested content
    // included.
    reader.skipValue()
}

/** The first scalar of a list, or the value itself when it is a scalar. */
private fun firstScalarString(reader: JsonReader): String {
    // A scalar is read directly.
    if (reader.peek() != JsonReader.Token.BEGIN_ARRAY) return scalarString(reader)
    var first = ""
    reader.beginArray()
    while (reader.hasNext()) {
        val value = scalarString(reader)
        // The whole array is read after a value is found too, so the reader ends past it. Blank
        // values never count as the first. Example: ["", "a.jpg"] gives a.jpg.
        if (first.isBlank()) first = value
    }
    reader.endArray()
    return first
}

/** A parsed JSON value as text; whole numbers lose the ".0" that parsing gives them. */
private fun scalarText(value: Any?): String = when (value) {
    // Whole Doubles below 1e15 print without a fraction: 2019.0 gives 2019, while 7.5 stays 7.5.
    // Larger values keep Double's own text.
    null -> ""
    is String -> value.trim()
    is Double -> if (value % 1.0 == 0.0 && kotlin.math.abs(value) < 1e15) value.toLong().toString() else value.toString()
    is Number, is Boolean -> value.toString()
    else -> ""
}
