package br.com.torrevia.iptv.core.model

/**
 * One stream address of a channel with its label, e.g. "primary".
 */
data class PlaybackUrl(val url: String, val label: String)
