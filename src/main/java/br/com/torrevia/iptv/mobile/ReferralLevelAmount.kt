/*
 * Shows one referral commission level's preformatted amount inside a column, by passing it to Txt
 * with fixed arguments and the red value.
 */
package br.com.torrevia.iptv.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import br.com.torrevia.iptv.core.network.ReferralCommissionLevelDto

internal class ReferralLevelAmount(private val level: ReferralCommissionLevelDto) {
    @Composable
    fun ColumnScope.Content() {
        Txt(level.amountDisplay, 21, true, red)
    }
}
