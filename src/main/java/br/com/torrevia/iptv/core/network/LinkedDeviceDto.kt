package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * One device linked to the account; every field defaults to an empty string.
 */
data class LinkedDeviceDto(
    @Json(name = "device_id") val deviceId: String = "",
    val name: String = "",
    @Json(name = "android_version") val androidVersion: String = "",
    @Json(name = "app_version") val appVersion: String = "",
    @Json(name = "last_seen_display") val lastSeenDisplay: String = "",
    @Json(name = "short_id") val shortId: String = "",
)
