/*
 * Loads two tab-separated tables, an anime reference and per-title metadata, and uses them to
 * enrich movie and series rows and recompute their special flags. The tables come either from app
 * assets or from lines passed in directly. classify strips the "__sync_" prefix from the type,
 * settles on a year, and builds a "kind:baseTitle:year" key to look up metadata. It fills only
 * blank fields from the match, then hands the combined evidence and the reference to
 * CatalogClassification.classify.
 */
package br.com.torrevia.iptv.data.catalog

import android.content.Context
import br.com.torrevia.iptv.core.database.CatalogItemEntity

internal class CatalogClassificationIndex private constructor(
    private val reference: CatalogClassification.AnimeReference,
    private val metadata: Map<String, Metadata>,
) {
    /**
     * Both readers are closed when their use block ends, so each table's lines are consumed while
     * its file is still open.
     */
    constructor(context: Context) : this(
        reference = context.assets.open("catalog/anime_reference.tsv").bufferedReader().use {
            CatalogClassification.AnimeReference(it.lineSequence())
        },
        metadata = context.assets.open("catalog/catalog_metadata.tsv").bufferedReader().use {
            parseMetadata(it.lineSequence())
        },
    )

    /**
     * Builds the index from in-memory lines, with no Context or assets needed.
     */
    constructor(referenceLines: Sequence<String>, metadataLines: Sequence<String>) : this(
        CatalogClassification.AnimeReference(referenceLines),
        parseMetadata(metadataLines),
    )

    fun classify(row: CatalogItemEntity, categoryName: String): CatalogItemEntity {
        val kind = row.type.removePrefix("__sync_")
        // For example, "__sync_series" becomes "series" and is classified, while "live" is
        // returned untouched.
        if (kind !in setOf("movie", "series")) return row
        // A releaseYear that yields 0 or less falls back to a year parsed from the title.
        val rowYear = CatalogClassification.year(row.releaseYear).takeIf { it > 0 }
            ?: CatalogClassification.year(row.title)
        val base = CatalogClassification.baseTitle(row.title)
        // Series may be listed without a year, so fall back to the year-less key.
        val enrichment = metadata["$kind:$base:$rowYear"]
            ?: if (kind == "series") metadata["$kind:$base:0"] else null
        // Existing row values win; with no metadata match, orEmpty makes every blank field stay
        // blank.
        val enriched = row.copy(
            originalTitle = row.originalTitle.ifBlank { enrichment?.original.orEmpty() },
            genre = row.genre.ifBlank { enrichment?.genre.orEmpty() },
            productionCountries = row.productionCountries.ifBlank { enrichment?.countries.orEmpty() },
        )
        // The flags are recomputed from the raw title and the enriched fields, and the result is
        // stamped with the current classification version.
        return enriched.copy(
            specialFlags = CatalogClassification.classify(
                CatalogClassification.Evidence(
                    type = kind,
                    title = row.title,
                    category = categoryName,
                    originalTitle = enriched.originalTitle,
                    genre = enriched.genre,
                    countries = enriched.productionCountries,
                    year = rowYear,
                    verifiedAnime = enrichment?.verifiedAnime == true,
                ),
                reference,
            ).flags,
            classificationVersion = CatalogClassification.VERSION,
        )
    }

    private data class Metadata(
        val original: String,
        val genre: String,
        val countries: String,
        val verifiedAnime: Boolean,
    )

    companion object {
        /**
         * Blank lines and '#' lines are skipped, and rows with fewer than six tab-separated
         * columns are dropped. A line "series\tX\t0\t…" gives the key "series:X:0". A missing
         * seventh column means not verified, and toMap keeps the last row for a duplicate key.
         */
        private fun parseMetadata(lines: Sequence<String>): Map<String, Metadata> = lines
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .mapNotNull { line ->
                val parts = line.split('\t')
                if (parts.size < 6) return@mapNotNull null
                "${parts[0]}:${parts[1]}:${parts[2]}" to Metadata(
                    original = parts[3],
                    genre = parts[4],
                    countries = parts[5],
                    verifiedAnime = parts.getOrNull(6) == "1",
                )
            }
            .toMap()
    }
}
