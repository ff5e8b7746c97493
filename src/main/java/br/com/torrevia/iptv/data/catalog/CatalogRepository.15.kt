package br.com.torrevia.iptv.data.catalog

import android.content.Context
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.IptvProvisioning
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CatalogRepository(
    context: Context,
    private val db: TorreViaDatabase,
) {
    private val xtream = XtreamCatalogClient(context.applicationContext)
    private val prefs = context.applicationContext.getSharedPreferences("torrevia_catalog", Context.MODE_PRIVATE)
    private val syncMutex = Mutex()
    private val _catalogRevision = MutableStateFlow(0L)

    @Volatile
    private var syncedProvisioningVersion: Long = -1L

    suspend fun syncIfNeeded(p: IptvProvisioning, force: Boolean = false) {
        if (!p.isXtreamReady) return
        val storedVersion = prefs.getLong(KEY_PROVISIONING_VERSION, -1L)
        val storedFingerprint = prefs.getString(KEY_PROVISIONING_FINGERPRINT, "").orEmpty()
        val currentFingerprint = provisioningFingerprint(p)
        val lastSyncAt = prefs.getLong(KEY_LAST_SYNC_AT, 0L)
        // A lastSyncAt of 0 (never synced) is never fresh. A clock set back before lastSyncAt
        // gives a negative difference, which counts as fresh.
        val syncFresh = System.currentTimeMillis() - lastSyncAt < CATALOG_SYNC_FRESH_MS
        val completeSyncFingerprint = prefs.getString(KEY_COMPLETE_SYNC_FINGERPRINT, "").orEmpty()
        // A catalog counts as complete when the last full sync matched this provisioning, or when
        // an earlier sync of the same provisioning left any stored items behind.
        val hasCompleteSync = completeSyncFingerprint == currentFingerprint ||
            (
                storedVersion == p.version &&
                storedFingerprint == currentFingerprint &&
                prefs.getLong(KEY_LAST_SYNC_AT, 0L) > 0L &&
                (
                    db.catalogDao().count(MEDIA_TYPE_LIVE) > 0 ||
                    db.catalogDao().count(MEDIA_TYPE_MOVIE) > 0 ||
                    db.catalogDao().count(MEDIA_TYPE_SERIES) > 0
                )
            )

        if (
            !force &&
            storedVersion == p.version &&
            storedFingerprint == currentFingerprint &&
            hasCompleteSync &&
            syncFresh
        ) {
            prepareStoredClassification()
            return
        }

        // The freshness check runs outside this lock, so two callers that both miss it each run
        // syncAll, one after the other.
        syncMutex.withLock {
            xtream.syncAll(p) { syncPercent, phase ->
                MetadataSyncProgress.report(
                    percent = syncPercent,
                    phase = phase,
                )
            }
            // State is saved only after syncAll returns. If it throws, nothing is recorded and the
            // next call syncs again.
            syncedProvisioningVersion = p.version
            prefs.edit()
                .putLong(KEY_PROVISIONING_VERSION, p.version)
                .putString(KEY_PROVISIONING_FINGERPRINT, currentFingerprint)
                .putString(KEY_COMPLETE_SYNC_FINGERPRINT, currentFingerprint)
                .putLong(KEY_LAST_SYNC_AT, System.currentTimeMillis())
                .apply()
            clearBoundedRamCaches()
            // Bumped last, after the prefs write and the cache clear.
            _catalogRevision.value += 1
        }
    }

    private fun provisioningFingerprint(provisioning: IptvProvisioning): String {
        // The server is case-folded but the username keeps its case. The version is included, so a
        // new version changes the fingerprint.
        val raw = "${provisioning.server.trim().lowercase()}|${provisioning.username.trim()}|${provisioning.version}"
        val bytes = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        // 32 digest bytes become 64 lowercase hex characters.
        return bytes.joinToString("") { byte -> "%02x".format(byte) }
    }

    companion object {
        const val MEDIA_TYPE_LIVE = "live"
        const val MEDIA_TYPE_MOVIE = "movie"
        const val MEDIA_TYPE_SERIES = "series"

        private const val KEY_PROVISIONING_VERSION = "catalog_provisioning_version"
        private const val KEY_PROVISIONING_FINGERPRINT = "catalog_provisioning_fingerprint"
        private const val KEY_COMPLETE_SYNC_FINGERPRINT = "catalog_complete_sync_fingerprint"
        private const val KEY_LAST_SYNC_AT = "catalog_last_sync_at"
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms, i.e. six hours.
         */
        private const val CATALOG_SYNC_FRESH_MS = 6 * 60 * 60 * 1000L
    }
}
