/*
 * No-argument callback that stores the bound plan's id in the shared selected-plan integer state.
 */
package br.com.torrevia.iptv.mobile

import androidx.compose.runtime.MutableIntState
import br.com.torrevia.iptv.core.network.PlanDto

internal class SelectPlanAction(
    private val plan: PlanDto,
    private val selected: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        selected.intValue = plan.id
    }
}
