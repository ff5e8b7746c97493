package br.com.torrevia.iptv.data.catalog

import android.content.SharedPreferences
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.IptvProvisioning
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CatalogRepository(
    internal val db: TorreViaDatabase,
    private val xtream: XtreamCatalogClient,
    private val prefs: SharedPreferences,
) {

    private val syncMutex = Mutex()
    private val _syncState = MutableStateFlow(CatalogSyncState())
    internal val _catalogRevision = MutableStateFlow(0L)

    @Volatile
    private var syncedProvisioningVersion = -1L

    suspend fun hasInitialCatalog(p: IptvProvisioning): Boolean {
        if (!p.isXtreamReady) return false
        val currentFingerprint = provisioningFingerprint(p)
        // Any change to the provisioning version or fingerprint means the stored catalog belongs
        // to other credentials.
        if (prefs.getLong(KEY_PROVISIONING_VERSION, -1L) != p.version) return false
        if (prefs.getString(KEY_PROVISIONING_FINGERPRINT, "") != currentFingerprint) return false
        if (prefs.getString(KEY_COMPLETE_SYNC_FINGERPRINT, "") == currentFingerprint) {
            prepareStoredClassification()
            return true
        }
        // A previous sync that stored any live, movie or series item counts as a complete catalog.
        val fullRefreshCompleted =
            prefs.getLong(KEY_LAST_SYNC_AT, 0L) > 0L &&
                (db.catalogDao().count("live") > 0 ||
                    db.catalogDao().count("movie") > 0 ||
                    db.catalogDao().count("series") > 0)
        if (!fullRefreshCompleted) return false

        // Stores the marker so later calls take the fast path above without counting rows.
        prefs.edit()
            .putString(KEY_COMPLETE_SYNC_FINGERPRINT, currentFingerprint)
            .apply()
        prepareStoredClassification()
        return true
    }

    suspend fun runInitialSync(p: IptvProvisioning): Result<Unit> {
        if (!p.isXtreamReady) {
            val message = "Seu acesso ainda não está pronto. Tente novamente mais tarde."
            _syncState.value = CatalogSyncState(false, 0, "", message)
            return Result.failure(IllegalStateException(message))
        }
        val result = runCatching {
            syncMutex.withLock {
                // Checked again under the lock so a caller that waited while another sync finished
                // returns without downloading the catalog twice.
                if (hasInitialCatalog(p)) return@withLock
                _syncState.value = CatalogSyncState(true, 6, "Preparando seus canais, filmes e séries...")
                xtream.syncAll(p) { progress, message -> _syncState.value = CatalogSyncState(true, progress, message) }
                syncedProvisioningVersion = p.version
                val currentFingerprint = provisioningFingerprint(p)
                // Markers are written only after syncAll returns, so a failed sync never marks
                // this fingerprint complete.
                prefs.edit()
                    .putLong(KEY_PROVISIONING_VERSION, p.version)
                    .putString(KEY_PROVISIONING_FINGERPRINT, currentFingerprint)
                    .putString(KEY_COMPLETE_SYNC_FINGERPRINT, currentFingerprint)
                    .putLong(KEY_LAST_SYNC_AT, System.currentTimeMillis())
                    .apply()
                clearBoundedRamCaches()
                // Bumped after the caches are cleared, so observers reloading on the new revision
                // miss stale entries.
                _catalogRevision.value += 1L
                _syncState.value = CatalogSyncState(false, 100, "Conteúdo carregado")
            }
        }
        result.onFailure { error ->
            if (error is CancellationException) {
                _syncState.value = CatalogSyncState(false, _syncState.value.progress, "")
                throw error
            }
            _syncState.value = CatalogSyncState(
                false,
                _syncState.value.progress.coerceAtLeast(8),
                "",
                CatalogLoadMessages.failure("", error)
            )
        }
        return result
    }

    companion object {
        private const val KEY_PROVISIONING_VERSION = "catalog_provisioning_version"
        private const val KEY_PROVISIONING_FINGERPRINT = "catalog_provisioning_fingerprint"
        private const val KEY_COMPLETE_SYNC_FINGERPRINT = "catalog_complete_sync_fingerprint"
        private const val KEY_LAST_SYNC_AT = "catalog_last_sync_at"
    }
}
