/*
 * Collapses duplicate movie rows to one per title, year and original title, keeping first-seen
 * order. A later duplicate replaces the kept row only when the kept title ends with an edition tag
 * and the new one does not.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import kotlin.text.Regex
import kotlin.text.RegexOption

object KidsMovieDeduplication {
  /**
   * Matches one trailing bracketed tag in any case, so "Title (HD)" matches and "Title (HD) 2020"
   * does not.
   */
  private val editionSuffix =
    Regex("""\s*[\[(](?:4k|uhd|hd|fhd|l|dub|dublado|leg|legendado)[\])]\s*$""", RegexOption.IGNORE_CASE)

  fun unique(rows: List<CatalogItemEntity>): List<CatalogItemEntity> {
    val result = linkedMapOf<String, CatalogItemEntity>()
    rows.forEach { row ->
      val title = CatalogClassification.baseTitle(row.title)
      val year = row.releaseYear.toIntOrNull()?.takeIf { it > 0 } ?: CatalogClassification.year(row.title)
      val original = CatalogClassification.baseTitle(row.originalTitle).ifBlank { title }
      // A blank title or unknown year falls back to the row's own key, so such rows are never
      // merged.
      val key = if (title.isBlank() || year == 0) row.key else "$title|$year|$original"
      val current = result[key]
      if (current == null ||
        (editionSuffix.containsMatchIn(current.title) && !editionSuffix.containsMatchIn(row.title))
      ) result[key] = row
    }
    return result.values.toList()
  }
}
