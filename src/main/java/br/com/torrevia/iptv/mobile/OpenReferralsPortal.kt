/*
 * Fetches the referrals portal link and opens its URL with a view intent. On failure, the message
 * goes into the error state, or an empty string if the failure has none.
 */
package br.com.torrevia.iptv.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.data.account.AccountRepository

internal suspend fun openReferralsPortal(
    repository: AccountRepository,
    context: Context,
    error: MutableState<String?>,
) {
    repository.portalLink("referrals")
        .onSuccess { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.url))) }
        .onFailure { error.value = it.message.orEmpty() }
}
