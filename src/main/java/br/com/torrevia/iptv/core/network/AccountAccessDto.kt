package br.com.torrevia.iptv.core.network

/**
 * One access of the account; id is its client id, 0 when absent.
 */
data class AccountAccessDto(
    val id: Int = 0,
)
