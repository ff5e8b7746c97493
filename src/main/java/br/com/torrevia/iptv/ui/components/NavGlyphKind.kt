/*
 * Lists seven glyph kinds, usable only inside this file.
 */
package br.com.torrevia.iptv.ui.components

private enum class NavGlyphKind {
    HOME,
    TV,
    FOOTBALL,
    MOVIES,
    SERIES,
    KIDS,
    ANIME,
}
