/*
 * Lists the app's navigation destinations, each paired with its Portuguese label text, in
 * declaration order.
 */
package br.com.torrevia.iptv.core.model

enum class AppRoute(val label: String) {
    HOME("Início"),
    LIVE("TV ao vivo"),
    MOVIES("Filmes"),
    SERIES("Séries"),
    KIDS("Kids"),
    ANIME("Anime"),
    FOOTBALL("Futebol"),
    SEARCH("Buscar"),
    FAVORITES("Favoritos"),
    HISTORY("Histórico"),
    ACCOUNT("Minha conta")
}
