package br.com.torrevia.iptv.core.network

/**
 * One line of a payment. No field of it is read, so its keys are skipped when parsing.
 */
class PaymentItemDto
