package br.com.torrevia.iptv.core.update

/** A published app version, as the update check announces it. */
data class AppUpdateVersion(
    val id: Int,
    val versionCode: Int,
    val versionName: String,
    val changelog: String,
    val mandatory: Boolean,
    val apkSizeBytes: Long,
    val sha256: String,
    val downloadUrl: String,
)
