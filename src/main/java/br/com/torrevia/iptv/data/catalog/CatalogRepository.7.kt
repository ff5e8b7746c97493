package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.network.MetadataBatchRequest
import br.com.torrevia.iptv.core.network.MetadataItemDto
import br.com.torrevia.iptv.core.network.MetadataLookupItem
import br.com.torrevia.iptv.core.network.TorreViaApi
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException

class CatalogRepository(
    private val metadataApi: TorreViaApi,
    private val bearerTokenProvider: () -> String?
) {
    /**
     * Matches by substring after normalizing, so one name can give several genres: "Ação e
     * Aventura" becomes "acao e aventura" and yields action, adventure. Set order follows these
     * checks, not word order in the name.
     */
    private fun genresFromCategoryName(name: String): LinkedHashSet<String> {
        val normalized = normalizeGenre(name)
        return linkedSetOf<String>().apply {
            if (normalized.containsAnyTerm("acao", "action")) add("action")
            if (normalized.containsAnyTerm("aventura", "adventure")) add("adventure")
            if (normalized.containsAnyTerm("animacao", "animation", "anime")) add("animation")
            if (normalized.containsAnyTerm("biografia", "biography")) add("biography")
            if (normalized.containsAnyTerm("comedia", "comedy")) add("comedy")
            if (normalized.containsAnyTerm("crime")) add("crime")
            if (normalized.containsAnyTerm("documentario", "documentary")) add("documentary")
            if (normalized.containsAnyTerm("drama")) add("drama")
            if (normalized.containsAnyTerm("esporte", "sport")) add("sport")
            if (normalized.containsAnyTerm("familia", "family")) add("family")
            if (normalized.containsAnyTerm("fantasia", "fantasy")) add("fantasy")
            if (normalized.containsAnyTerm(
                    "ficcao cientifica",
                    "science fiction",
                    "sci-fi",
                    "sci fi"
                )
            ) add("sci-fi")
            if (normalized.containsAnyTerm("guerra", "war")) add("war")
            if (normalized.containsAnyTerm("historia", "history")) add("history")
            if (normalized.containsAnyTerm("terror", "horror")) add("horror")
            if (normalized.containsAnyTerm("misterio", "mystery")) add("mystery")
            if (normalized.containsAnyTerm("musical", "musica", "music")) add("music")
            if (normalized.containsAnyTerm("romance")) add("romance")
            if (normalized.containsAnyTerm("suspense", "thriller")) add("thriller")
            if (normalized.containsAnyTerm("faroeste", "western")) add("western")
        }
    }

    private fun String.containsAnyTerm(vararg terms: String): Boolean {
        return terms.any { contains(it) }
    }

    private suspend fun fetchExternalMetadataBatch(items: List<CatalogItemEntity>): Map<String, MetadataItemDto> {
        // Empty input makes no request.
        if (items.isEmpty()) {
            return emptyMap()
        }
        // A missing or blank token returns an empty map without any request.
        val token = bearerTokenProvider()
            ?.takeIf { it.isNotBlank() }
            ?: return emptyMap()
        // Only the first 20 items are sent in one lookup request.
        val request = MetadataBatchRequest(
            items.take(20).map {
                MetadataLookupItem(
                    it.key,
                    it.type,
                    it.title,
                    it.releaseYear
                )
            }
        )
        // Failures yield an empty result, but cancellation is propagated.
        val response = runCatching {
            metadataApi.mediaMetadata("Bearer $token", request)
        }.onFailure {
            // Rethrown so coroutine cancellation is not turned into an empty result like other
            // failures.
            if (it is CancellationException) throw it
        }.getOrNull() ?: return emptyMap()
        if (!response.ok) {
            return emptyMap()
        }
        // Entries not found or with a blank key are dropped. For a duplicate key, the later entry
        // replaces the earlier one.
        return response.items
            .asSequence()
            .filter { it.found && it.key.isNotBlank() }
            .associateBy { it.key }
    }

    private fun genreTokens(raw: String): LinkedHashSet<String> {
        if (raw.isBlank()) {
            return LinkedHashSet()
        }
        val result = linkedSetOf<String>()
        // Runs of separators count as one split, so "Drama, / Comédia" gives "drama" and "comedia"
        // before canonicalization. Duplicates collapse in the set.
        raw.split(Regex("[,/|;&]+"))
            .map(::normalizeGenre)
            .filter { it.isNotBlank() }
            .forEach { token ->
                result += canonicalGenre(token)
            }
        return result
    }

    // Strips diacritics, lowercases and trims so genre names compare uniformly.
    private fun normalizeGenre(value: String): String {
        // NFD splits accented letters into base plus combining marks, which \p{Mn} removes:
        // "Ficção" becomes "ficcao".
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)
            .trim()
    }

    companion object
}
