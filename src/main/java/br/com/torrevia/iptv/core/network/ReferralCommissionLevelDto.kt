package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * amountDisplay is already formatted by the server.
 */
data class ReferralCommissionLevelDto(
    @Json(name = "amount_display") val amountDisplay: String = "",
)
