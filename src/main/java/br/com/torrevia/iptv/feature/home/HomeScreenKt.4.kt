package br.com.torrevia.iptv.feature.home

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.HomeFeaturedItem
import br.com.torrevia.iptv.data.catalog.CatalogRepository

/**
 * Resolve os destaques de Início configurados: [HomeFeaturedItem.contentId] é buscado no
 * catálogo. Se o conteúdo existe, devolve o item do catálogo (pôster, categoria e container
 * configurados são fallback quando o catálogo vem em branco; o backdrop configurado tem
 * prioridade). Se não existe ou a busca falha, usa só os metadados configurados. Itens sem
 * `contentId` são ignorados.
 */
private suspend fun resolveHomeFeatured(
    configured: List<HomeFeaturedItem>,
    type: String,
    catalog: CatalogRepository,
): List<CatalogItemEntity> = buildList {
    for (item in configured) {
        val id = item.contentId
        if (id.isBlank()) continue
        // A thrown lookup counts as not found, so one failing id falls back to configured metadata
        // instead of dropping the whole list.
        val real = runCatching { catalog.findById(type, id) }.getOrNull()
        add(
            if (real != null) {
                real.copy(
                    poster = real.poster.ifBlank { item.poster },
                    backdrop = item.backdrop.ifBlank { real.backdrop },
                    categoryId = real.categoryId.ifBlank { item.categoryId },
                    containerExt = real.containerExt.ifBlank { item.containerExtension },
                )
            } else {
                // The synthetic key follows "$type:$id", e.g. type "movie" and id "42" give
                // "movie:42".
                CatalogItemEntity(
                    key = "$type:$id",
                    id = id,
                    type = type,
                    categoryId = item.categoryId,
                    title = item.title,
                    poster = item.poster,
                    backdrop = item.backdrop,
                    containerExt = item.containerExtension,
                )
            }
        )
    }
}

/** Infere o tipo de catálogo (live/series/movie) a partir do `contentType` e da `contentSection` do banner. */
private fun bannerCatalogType(banner: Banner): String {
    // Trimming and lowercasing make " Live " match "live"; unmatched types return this normalized
    // value, possibly empty.
    val ct = banner.contentType.trim().lowercase()
    val sec = banner.contentSection.trim().lowercase()
    return when {
        // Order matters: the live checks run first, so contentType "movie" with section "TV
        // Movies" yields "live", and section "TV Series" also yields "live".
        ct == "live" || ct == "channel" || "live" in sec || "tv" in sec -> "live"
        ct == "series" || ct == "serie" || "series" in sec || "série" in sec -> "series"
        ct == "movie" || ct == "vod" || ct == "film" || "movie" in sec || "film" in sec -> "movie"
        else -> ct
    }
}
