/*
 * Holds one banner entry parsed from JSON by Moshi, with snake_case keys such as image_url mapped
 * to camelCase properties through @Json.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Every property has a default, so a key missing from the payload leaves 0 or an empty string.
 */
data class BannerDto(
    val id: Long = 0,
    val title: String = "",
    val subtitle: String = "",
    val badge: String = "",
    @Json(name = "button_text") val buttonText: String = "",
    @Json(name = "image_url") val imageUrl: String = "",
    @Json(name = "content_type") val contentType: String = "",
    @Json(name = "content_id") val contentId: String = "",
    @Json(name = "content_section") val contentSection: String = "",
    @Json(name = "logo_url") val logoUrl: String = "",
    @Json(name = "mobile_image_url") val mobileImageUrl: String = "",
    @Json(name = "mobile_logo_url") val mobileLogoUrl: String = ""
)
