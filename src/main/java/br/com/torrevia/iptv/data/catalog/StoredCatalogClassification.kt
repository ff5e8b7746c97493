/*
 * Persists classification fields of catalog items already in the database, issuing one DAO update
 * per item, keyed by item key and stamped with updatedAt.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity

/**
 * Grava no banco a classificação dos itens já salvos do catálogo.
 */
internal suspend fun XtreamCatalogClient.updateStoredClassifications(
    items: List<CatalogItemEntity>,
) {
    // Calls run one after another; an empty list writes nothing.
    items.forEach { item ->
        db.catalogDao().updateClassification(
            key = item.key,
            stamp = item.updatedAt,
            originalTitle = item.originalTitle,
            genre = item.genre,
            countries = item.productionCountries,
            flags = item.specialFlags,
            version = item.classificationVersion,
        )
    }
}
