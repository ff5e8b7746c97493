/*
 * Returns a local file for a portal asset URL. Calls for the same URL are serialized by a Mutex
 * keyed by its SHA-256, so concurrent callers for one URL never start parallel downloads. A cached
 * file is returned with a refreshed timestamp; otherwise the download runs on the IO dispatcher.
 */
package br.com.torrevia.iptv.core.assets

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun PortalAssetStore.ensureLocal(url: String, context: Context): File? {
    if (!isPortalAsset(url)) return null
    val app = context.applicationContext
    val key = sha256(url)
    val lock = downloadLocks.getOrPut(key) { Mutex() }
    return lock.withLock {
        val ready = localFile(app, url)
        if (ready != null) {
            ready.setLastModified(System.currentTimeMillis())
            return@withLock ready
        }
        withContext(Dispatchers.IO) { downloadPortalAsset(app, url) }
    }
}
