/*
 * Booting until bootstrap decides, then LoggedOut, Ready (possibly from an offline cache) or
 * Blocked with a message.
 */
package br.com.torrevia.iptv.core.provisioning

import br.com.torrevia.iptv.core.model.ClientState

sealed interface SessionUiState {
    data object Booting : SessionUiState
    data object LoggedOut : SessionUiState
    data class Ready(val state: ClientState, val offline: Boolean = false) : SessionUiState
    data class Blocked(val message: String) : SessionUiState
}
