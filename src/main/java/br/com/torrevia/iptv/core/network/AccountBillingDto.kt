package br.com.torrevia.iptv.core.network

/**
 * The account's billing block. No field of it is read, so its keys are skipped when parsing.
 */
class AccountBillingDto
