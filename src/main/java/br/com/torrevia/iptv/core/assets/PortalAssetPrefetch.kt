/*
 * Sweeps the asset directory, deleting each file the retention policy allows, given the current
 * time and the file names of the active URLs. Each deleted file's entries are also removed from
 * readyModels.
 */
package br.com.torrevia.iptv.core.assets

import android.content.Context
import java.util.HashSet

internal suspend fun PortalAssetStore.prefetchCurrent(app: Context, activeUrls: List<String>) {
    val dir = assetDir(app)
    if (!dir.exists()) return
    val activeNames = activeUrls.mapTo(HashSet()) { url -> fileNameFor(url) }
    val now = System.currentTimeMillis()
    dir.listFiles()?.forEach { file ->
        if (PortalAssetRetentionPolicy.canDelete(
                file.name,
                file.lastModified(),
                now,
                activeNames
            )
        ) {
            if (file.delete()) {
                synchronized(readyModels) {
                    // Entries are matched by file name, so every URL that maps to the deleted file
                    // is dropped.
                    readyModels.entries.removeAll { it.value.name == file.name }
                }
            }
        }
    }
}
