/*
 * Enumerates the overlay panel states, with NONE as one of four values.
 */
package br.com.torrevia.iptv.feature.player

internal enum class VodOverlayPanel {
    NONE,
    EPISODES,
    INFO,
    SETTINGS
}
