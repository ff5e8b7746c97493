package br.com.torrevia.iptv.data.catalog

// Replaces each type's categories and catalog entries with its staged data.
internal suspend fun XtreamCatalogClient.promoteStagedTypes(
    staged: List<XtreamCatalogClient.StagedCatalogType>,
) {
    for (type in staged) {
        db.categoryDao().clear(type.type)
        // An empty staged list leaves the type with no categories.
        if (type.categories.isNotEmpty()) {
            db.categoryDao().upsertAll(type.categories)
        }
        // Cleared first so the type holds only the promoted staged entries.
        db.catalogDao().clearType(type.type)
        db.catalogDao().promoteType(type.stagingType, type.type)
    }
}

/** Publishes the staged catalog; SyncAllTask runs this inside one Room transaction. */
internal suspend fun publishSyncedCatalog(
    staged: List<StagedCatalog>,
    client: XtreamCatalogClient,
) = client.promoteStagedTypes(staged)
