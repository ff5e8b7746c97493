package br.com.torrevia.iptv.data.catalog

import java.text.Normalizer
import java.util.Locale

/**
 * Genre/category classification for the VOD catalog.
 *
 * Each title is turned into [KIDS] and [ANIME] label bits from its genre,
 * category, source hints, countries and original title, plus an optional
 * reference list of known anime titles. Titles that carry animation or
 * anime signals but earn no label are reported as ambiguous.
 */
object CatalogClassification {

    const val VERSION = 1

    /** Bit flags of [Decision.flags]. */
    const val KIDS = 1 shl 0

    const val ANIME = 1 shl 1

    private val diacritics = Regex("\\p{Mn}+")

    private val nonAlphanumeric = Regex("[^\\p{L}\\p{N}]+")

    private val episodePattern =
        Regex("\\s+(?:s|t)\\d{1,3}(?:e\\d{1,4})?\\b.*$", RegexOption.IGNORE_CASE)

    private val yearSuffix =
        Regex("\\s*(?:\\((?:19|20)\\d{2}\\)|[-\u2013\u2014]\\s*(?:19|20)\\d{2})\\s*$")

    private val qualitySuffix =
        Regex("\\s*[\\[(](?:4k|uhd|hd|fhd|l|dub|dublado|leg|legendado)[\\])]\\s*$", RegexOption.IGNORE_CASE)

    private val releaseYear = Regex("(?:19|20)\\d{2}")

    /** Mojibake forms where the accented letter was lost during normalization. */
    private val damagedAnimation = Regex("\\banima o\\b")

    private val damagedFamily = Regex("\\bfam lia\\b")

    private val damagedSeries = Regex("\\bs ries\\b")

    private val animationGenres =
        listOf("animacao", "animation", "animacion", "anime", "animes")

    private val animeMarkers =
        listOf("anime", "animes", "animacao japonesa", "japanese animation")

    private val animationCategories =
        listOf("animacao", "animation", "animacion")

    /** Compared against the whole normalized country field, not substrings. */
    private val japaneseCountries =
        setOf("jp", "japan", "japao", "japon", "jap n", "\u65E5\u672C")

    private val childGenres =
        listOf("kids", "kid", "children", "childrens", "infantil", "infantis")

    private val familyGenres = listOf("family", "familia", "familiar")

    private val childCategories =
        childGenres + listOf("crianca", "criancas", "preschool")

    private val familyCategories = listOf("family", "familia")

    /** Lowercases, strips diacritics and punctuation to single spaces, fixing known mojibake. */
    fun normalize(value: String): String {
        val stripped = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(diacritics, "")
            .lowercase(Locale.ROOT)
        val tokens = stripped
            .replace(nonAlphanumeric, " ")
            .trim()
        return tokens
            .replace(damagedAnimation, "animacao")
            .replace(damagedFamily, "familia")
            .replace(damagedSeries, "series")
    }

    /** Removes quality/dubbing suffixes that providers commonly append to titles. */
    private fun stripQuality(value: String): String {
        var result = value.trim()
        // This loops so stacked suffixes go too: "Title [HD] (DUB)" becomes "Title".
        while (true) {
            val stripped = result.replace(qualitySuffix, "").trim()
            if (stripped == result) return result
            result = stripped
        }
    }

    /** The cross-source join key: normalized title without episode/year/quality decoration. */
    fun baseTitle(value: String): String {
        // Order matters: "Show S01E02 [HD]" loses "[HD]" first, exposing the episode suffix, then
        // becomes "show"; "Movie (2010) [HD]" becomes "movie".
        return normalize(
            stripQuality(
                stripQuality(value)
                    .replace(episodePattern, ""),
            ).replace(yearSuffix, ""),
        )
    }

    /** Release year from a year suffix, else the first year in the title; 0 when absent. */
    fun year(value: String): Int {
        val stripped = stripQuality(value)
        // A trailing year wins over any earlier one: "Blade Runner 2049 (1982)" gives 1982, and
        // without the suffix it gives 2049.
        val candidate = yearSuffix.find(stripped)?.value ?: stripped
        return releaseYear.find(candidate)?.value?.toIntOrNull() ?: 0
    }

    fun hasPhrase(value: String, phrase: String): Boolean {
        // Padding with spaces matches whole tokens only, so "anime" does not match "animes"; this
        // relies on normalize leaving single spaces.
        return " $value ".contains(" $phrase ")
    }

    data class Evidence(
        val type: String,
        val title: String,
        val category: String = "",
        val originalTitle: String = "",
        val genre: String = "",
        val countries: String = "",
        val year: Int = 0,
        val sourceHints: String = "",
        val verifiedAnime: Boolean = false,
    )

    data class Decision(
        val flags: Int,
        val ambiguous: Boolean,
        val reason: String,
    )

    /**
     * Sorted-hash set of known anime titles.
     *
     * Blank lines and lines starting with '#' are skipped. A one-field line is
     * a precomputed hash. Otherwise the TAB-separated fields are normalized
     * title, type and year (0 when not a number); series lines are also
     * stored under a star key that matches any year.
     */
    class AnimeReference(lines: Sequence<String>) {

        private val keys: LongArray

        init {
            val loaded = ArrayList<Long>()
            lines.filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
                val fields = line.split('\t')
                when {
                    fields.size == 1 -> fields[0].toLongOrNull()?.let(loaded::add)
                    fields.size >= 3 && fields[0].isNotBlank() -> {
                        val year = fields[2].toIntOrNull() ?: 0
                        // The title field is hashed as given, so it must already equal baseTitle
                        // output or matches never finds it.
                        loaded.add(referenceKey(fields[0], fields[1], year.toString()))
                        // Series also match entries whose year is unknown.
                        if (fields[1] == "series") {
                            loaded.add(referenceKey(fields[0], fields[1], "*"))
                        }
                    }
                }
            }
            // binarySearch in matches requires this sort; duplicate keys do no harm.
            keys = loaded.toLongArray().also(LongArray::sort)
        }

        fun matches(e: Evidence): Boolean {
            return listOf(e.title, e.originalTitle)
                .filter(String::isNotBlank)
                .any { title ->
                    val normalized = baseTitle(title)
                    // Without a year only series can match, through the star key; movies with no
                    // year never match.
                    if (e.year == 0) {
                        e.type == "series" &&
                            keys.binarySearch(referenceKey(normalized, e.type, "*")) >= 0
                    } else {
                        ((e.year - 1)..(e.year + 1)).any { year ->
                            keys.binarySearch(referenceKey(normalized, e.type, year.toString())) >= 0
                        }
                    }
                }
        }

        companion object {
            /** 64-bit FNV-1a hash of "type|title|year". */
            private fun referenceKey(title: String, type: String, year: String): Long {
                // This is the standard 64-bit FNV-1a offset basis written as a signed Long; keys
                // from precomputed one-field lines must use this same basis and the
                // "type|title|year" layout.
                var hash = -0x340d631b7bdddcdbL
                "$type|$title|$year".toByteArray(Charsets.UTF_8).forEach { byte ->
                    hash = hash xor (byte.toLong() and 0xffL)
                    // Overflow wraps silently, which is the intended modulo-2^64 multiply.
                    hash *= 1099511628211L
                }
                return hash
            }
        }
    }

    fun classify(e: Evidence, reference: AnimeReference): Decision {
        val vod = e.type == "movie" || e.type == "series"
        if (!vod) return Decision(0, false, "not_vod")

        val genre = normalize(e.genre)
        val category = normalize(e.category)
        // Source hints are read together with the provider category.
        val sourceHints = normalize(e.sourceHints)
        val combinedCategory = "$category $sourceHints"
        val countries = normalize(e.countries)

        val animated = animationGenres.any { hasPhrase(genre, it) }
        val animeCategory = animeMarkers.any { hasPhrase(combinedCategory, it) }
        // Unlike the anime and child markers, this reads the provider category alone, not the
        // source hints.
        val animationCategory =
            animationCategories.any { hasPhrase(category, it) }
        // Multi-country values such as "japan united states" are not Japanese but still count as
        // country evidence, which blocks the anime label.
        val japaneseOrigin = japaneseCountries.contains(countries)
        val hasCountryEvidence = countries.isNotBlank()

        val reliableAnimation =
            animated || (genre.isBlank() && (animeCategory || animationCategory))
        val animeGenre = animeMarkers.any { hasPhrase(genre, it) }
        // Only Hiragana and Katakana count; an original title written only in kanji gives no kana
        // signal.
        val originalKana = e.originalTitle.any { it.code in 0x3040..0x30FF }
        val referenceMatch = reliableAnimation && reference.matches(e)

        // Explicit non-Japanese country evidence rules out every anime signal.
        val reliableAnime =
            !(hasCountryEvidence && !japaneseOrigin) &&
            (animeGenre || referenceMatch || (animated && e.verifiedAnime) ||
                (animated && japaneseOrigin && originalKana))

        val childGenre = childGenres.any { hasPhrase(genre, it) }
        val familyGenre = familyGenres.any { hasPhrase(genre, it) }
        val childCategory = childCategories.any { hasPhrase(combinedCategory, it) }
        val familyCategory = familyCategories.any { hasPhrase(combinedCategory, it) }
        val mixedCategory = animationCategory && childCategory

        // A children genre always counts. Family evidence counts unless the
        // title is anime; a children category only when it isn't mixed with
        // animation or anime.
        val kids =
            childGenre ||
                (!reliableAnime &&
                    (familyGenre || familyCategory ||
                        (childCategory && !mixedCategory && !animeCategory)))

        val flags =
            (if (kids) KIDS else 0) or
            (if (reliableAnime) ANIME else 0)

        // Ambiguity is only reported when no label was earned.
        val ambiguous =
            flags == 0 &&
            (animated || animeCategory || animationCategory || mixedCategory)

        // The first matching branch wins, so verified origin is reported ahead of a declared
        // genre.
        val reason = when {
            reliableAnime && animated && e.verifiedAnime -> "verified_origin_and_animation"
            reliableAnime && animated && japaneseOrigin && originalKana ->
                "original_title_genre_and_country"
            reliableAnime && animeGenre -> "declared_anime_genre"
            reliableAnime -> "verified_anime_reference"
            kids && childGenre -> "children_genre"
            kids && familyGenre -> "family_genre"
            kids -> "children_category"
            ambiguous -> "insufficient_metadata"
            else -> "normal"
        }
        return Decision(flags, ambiguous, reason)
    }
}
