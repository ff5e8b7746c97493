/*
 * Decides whether a cached portal file may be deleted, using its name, its age and the names still
 * in use.
 */
package br.com.torrevia.iptv.core.assets

/** Pure portal-cache retention policy. */
internal object PortalAssetRetentionPolicy {
    private const val ABANDONED_DOWNLOAD_MS = 60L * 60L * 1_000L
    private const val OLD_ASSET_MS = 2L * 24L * 60L * 60L * 1_000L

    fun canDelete(
        name: String,
        modifiedAt: Long,
        now: Long,
        activeNames: Set<String>,
    ): Boolean {
        if (name in activeNames) return false
        // A modification time in the future gives an age of 0 rather than a negative one.
        val age = (now - modifiedAt).coerceAtLeast(0L)
        // A .part file can go after one hour, and other files after two days. For example, a file
        // 90 minutes old is deletable only if it is a .part.
        val maxAge = if (name.endsWith(".part")) ABANDONED_DOWNLOAD_MS else OLD_ASSET_MS
        return age >= maxAge
    }
}
