package br.com.torrevia.iptv.feature.player

/**
 * NONE stands for no panel being open.
 */
private enum class VodOverlayPanel {
    NONE,
    EPISODES,
    INFO,
    SETTINGS
}
