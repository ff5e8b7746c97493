package br.com.torrevia.iptv.core.network

/**
 * The account's referral commission levels; none when absent.
 */
data class ReferralSummaryDto(
    val levels: List<ReferralCommissionLevelDto> = emptyList(),
)
