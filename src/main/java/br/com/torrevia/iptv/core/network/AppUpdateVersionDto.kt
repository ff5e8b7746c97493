package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * An offered build; sha256 may be blank when the server has none.
 */
data class AppUpdateVersionDto(
    val id: Int = 0,
    @Json(name = "version_code") val versionCode: Int = 0,
    @Json(name = "version_name") val versionName: String = "",
    val changelog: String = "",
    val mandatory: Boolean = false,
    @Json(name = "apk_size_bytes") val apkSizeBytes: Long = 0L,
    val sha256: String = "",
    @Json(name = "download_url") val downloadUrl: String = "",
)
