/*
 * Holds a promotional banner's texts and image URLs plus contentType, contentId and contentSection
 * identifying linked content. The logo and mobile image fields default to empty.
 */
package br.com.torrevia.iptv.core.model

data class Banner(
    val id: Long,
    val title: String,
    val subtitle: String,
    val badge: String,
    val buttonText: String,
    val imageUrl: String,
    val contentType: String,
    val contentId: String,
    val contentSection: String,
    val logoUrl: String = "",
    val mobileImageUrl: String = "",
    val mobileLogoUrl: String = ""
)
