/*
 * Fetches the portal link for "withdraw". Success sets the QR title and URL. Failure puts the
 * error, or a fallback text, in message and leaves the earlier title and URL in place.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.runtime.MutableState

import br.com.torrevia.iptv.data.account.AccountRepository

internal suspend fun loadWithdrawPortalLink(
    repository: AccountRepository,
    portalQrTitle: MutableState<String>,
    portalQrUrl: MutableState<String>,
    message: MutableState<String>,
) {
    repository.portalLink("withdraw")
        .onSuccess { response ->
            portalQrTitle.value = "RESGATE PIX NO CELULAR"
            portalQrUrl.value = response.url
        }
        .onFailure { throwable ->
            message.value = throwable.message ?: "Não foi possível gerar o acesso."
        }
}
