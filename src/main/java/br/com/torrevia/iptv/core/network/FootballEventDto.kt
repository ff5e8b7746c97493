/*
 * Holds one match event; keys missing from the JSON, including nulls dropped by
 * FootballJsonAdapterFactory, take these defaults.
 */
package br.com.torrevia.iptv.core.network

data class FootballEventDto(val minute: Int = 0, val extra: Int? = null, val team: FootballTeamDto = FootballTeamDto(), val player: String = "", val assist: String = "", val type: String = "", val detail: String = "", val comments: String = "")
