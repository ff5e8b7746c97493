package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.parental.AdultContentPolicy

// ── Curadoria parental: Kids e Anime ────────────────────────────────────────
//
// Itens da trilha especial da rota, sem conteúdo adulto, com cache em memória
// por revisão do catálogo.
suspend fun CatalogRepository.specialItems(route: AppRoute, type: String): List<CatalogItemEntity> {
    // Outras rotas não têm trilha especial.
    val flagCode = when (route) {
        AppRoute.KIDS -> CatalogClassification.KIDS
        AppRoute.ANIME -> CatalogClassification.ANIME
        else -> return emptyList()
    }
    // The revision is read before querying, so a catalog change during the query is caught below
    // and that result is not cached.
    val revision = _catalogRevision.value
    // The key carries the revision, so entries from older revisions never match again.
    val cacheKey = "$revision:$type:${route.name}"
    specialItemsCache[cacheKey]?.let { return it }
    val rows = db.catalogDao().specialItems(type, flagCode)
    val categoryNames = db.categoryDao().all(type).associate { it.id to it.name }
    // Rows with an unknown category id are checked with an empty category name.
    val safeRows = rows.filterNot { AdultContentPolicy.isAdult(it, categoryNames[it.categoryId].orEmpty()) }
    val finalRows = if (route == AppRoute.KIDS && type == "movie") {
        KidsMovieDeduplication.unique(safeRows)
    } else {
        safeRows
    }
    // Só guarda no cache se a revisão do catálogo não mudou durante a consulta
    if (revision == _catalogRevision.value) {
        specialItemsCache[cacheKey] = finalRows
    }
    return finalRows
}
