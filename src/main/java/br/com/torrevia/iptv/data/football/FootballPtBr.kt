/*
 * Maps English country and region names from the football feeds to pt-BR display names through one
 * lookup table. Team names reuse the same table, and a name with no entry is returned unchanged.
 */
package br.com.torrevia.iptv.data.football

import java.util.Locale

/**
 * pt-BR names for the English country names the football feeds send. National teams carry the
 * country's name, so team names use the same table; any other name comes back as it was sent.
 */
object FootballPtBr {
    /**
     * Keys must be lower case with no surrounding spaces, because countryName normalises its input
     * that way before the lookup. A key with capitals or spaces would never match. Both "usa" and
     * "united states" give the same name.
     */
    private val countries = mapOf(
        "world" to "Mundo",
        "europe" to "Europa",
        "south america" to "América do Sul",
        "north america" to "América do Norte",
        "africa" to "África",
        "asia" to "Ásia",
        "brazil" to "Brasil",
        "argentina" to "Argentina",
        "uruguay" to "Uruguai",
        "paraguay" to "Paraguai",
        "chile" to "Chile",
        "colombia" to "Colômbia",
        "peru" to "Peru",
        "ecuador" to "Equador",
        "bolivia" to "Bolívia",
        "venezuela" to "Venezuela",
        "mexico" to "México",
        "usa" to "Estados Unidos",
        "united states" to "Estados Unidos",
        "canada" to "Canadá",
        "england" to "Inglaterra",
        "scotland" to "Escócia",
        "wales" to "País de Gales",
        "northern ireland" to "Irlanda do Norte",
        "ireland" to "Irlanda",
        "spain" to "Espanha",
        "portugal" to "Portugal",
        "france" to "França",
        "italy" to "Itália",
        "germany" to "Alemanha",
        "netherlands" to "Holanda",
        "belgium" to "Bélgica",
        "switzerland" to "Suíça",
        "austria" to "Áustria",
        "denmark" to "Dinamarca",
        "sweden" to "Suécia",
        "norway" to "Noruega",
        "poland" to "Polônia",
        "croatia" to "Croácia",
        "serbia" to "Sérvia",
        "greece" to "Grécia",
        "turkey" to "Turquia",
        "russia" to "Rússia",
        "ukraine" to "Ucrânia",
        "czech republic" to "República Tcheca",
        "saudi arabia" to "Arábia Saudita",
        "japan" to "Japão",
        "south korea" to "Coreia do Sul",
        "australia" to "Austrália",
        "morocco" to "Marrocos",
        "egypt" to "Egito",
        "nigeria" to "Nigéria",
        "senegal" to "Senegal",
        "cameroon" to "Camarões",
        "ghana" to "Gana",
    )

    /**
     * Trims and lower-cases with Locale.ROOT, so the match does not depend on the device locale.
     * For example, " Brazil " becomes "brazil" and yields "Brasil". A miss returns the original
     * string with its spaces and case.
     */
    fun countryName(name: String): String =
        countries[name.trim().lowercase(Locale.ROOT)] ?: name

    /**
     * Any team name equal to a key is translated, so a team sent as "Germany" shows as "Alemanha".
     */
    fun teamName(name: String): String = countryName(name)
}
