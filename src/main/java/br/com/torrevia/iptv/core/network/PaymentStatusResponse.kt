/*
 * Models a payment status reply read from JSON: an ok flag, license fields and a payment that
 * defaults to null, so callers must handle its absence.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class PaymentStatusResponse(
    val ok: Boolean = false,
    val payment: PaymentDto? = null,
    @Json(name = "status_label") val statusLabel: String = "",
    @Json(name = "license_active") val licenseActive: Boolean = false,
    @Json(name = "license_expires_at") val licenseExpiresAt: String = "",
    @Json(name = "license_expires_at_display") val licenseExpiresAtDisplay: String = "",
    val message: String = "",
)
