/*
 * Fetches the portal link for "index". On success it sets the QR title and the returned URL. On
 * failure it writes the error, or a fallback text, into message and leaves the title and URL
 * unchanged.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.runtime.MutableState

import br.com.torrevia.iptv.data.account.AccountRepository

internal suspend fun loadAccountPortalLink(
    repository: AccountRepository,
    portalQrTitle: MutableState<String>,
    portalQrUrl: MutableState<String>,
    message: MutableState<String>,
) {
    repository.portalLink("index")
        .onSuccess { response ->
            portalQrTitle.value = "MINHA CONTA NO CELULAR"
            portalQrUrl.value = response.url
        }
        .onFailure { throwable ->
            message.value = throwable.message ?: "Não foi possível gerar o acesso."
        }
}
