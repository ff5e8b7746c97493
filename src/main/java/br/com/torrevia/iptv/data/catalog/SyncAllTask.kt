package br.com.torrevia.iptv.data.catalog

import androidx.room.withTransaction

import br.com.torrevia.iptv.core.model.IptvProvisioning

/**
 * Runs a full Xtream catalog sync for one provisioning and reports each step to onProgress as a
 * percentage and a status message.
 */
internal class SyncAllTask(
    private val provisioning: IptvProvisioning,
    private val onProgress: suspend (Int, String) -> Unit,
    private val client: XtreamCatalogClient
) {
    suspend operator fun invoke() {
        // Throws IllegalArgumentException before any request or staging if the provisioning is not
        // Xtream-ready.
        require(provisioning.isXtreamReady) { "Provisionamento Xtream incompleto" }
        // Holds one staged result per content type, in the order live, movie, series. The capacity
        // of 3 matches those three calls.
        val staged = ArrayList<StagedCatalog>(3)
        try {
            onProgress(10, "Carregando categorias de TV...")
            // The stages run one after another, and any failure skips publishing entirely.
            staged += client.stageType(provisioning, "live", "get_live_categories", "get_live_streams", stageProgressLive(onProgress))
            onProgress(34, "Canais ao vivo recebidos")
            onProgress(40, "Carregando categorias de filmes...")
            staged += client.stageType(provisioning, "movie", "get_vod_categories", "get_vod_streams", stageProgressMovie(onProgress))
            onProgress(67, "Filmes recebidos")
            onProgress(72, "Carregando categorias de séries...")
            staged += client.stageType(provisioning, "series", "get_series_categories", "get_series", stageProgressSeries(onProgress))
            onProgress(95, "Séries recebidas")
            onProgress(98, "Publicando catálogo local...")
            // Running publishSyncedCatalog inside one Room transaction means all of its writes
            // commit together or roll back together.
            client.db.withTransaction { publishSyncedCatalog(staged, client) }
            onProgress(100, "Conteúdo carregado")
        } catch (throwable: Throwable) {
            // Best-effort removal of partially staged rows before rethrowing the original failure
            listOf("live", "movie", "series").forEach { type ->
                runCatching { client.db.catalogDao().clearType("__sync_$type") }
            }
            // The original throwable is rethrown, including cancellation, so no cleanup error can
            // replace it.
            throw throwable
        }
    }
}
