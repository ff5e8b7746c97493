package br.com.torrevia.iptv.feature.account

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.network.AccountAccessDto
import br.com.torrevia.iptv.core.network.PlanDto

// Toggles the plan chosen for an access: selecting the same plan again removes it.
internal class PlanSelectionAction(
    private val access: AccountAccessDto,
    private val plan: PlanDto,
    private val selected: MutableState<Map<Int, Int>>,
) : () -> Unit {
    /**
     * Each access holds at most one plan. For example, with {7:3}, plan 3 on access 7 gives {} and
     * plan 5 gives {7:5}.
     */
    override fun invoke() {
        val isSelected = selected.value[access.id] == plan.id
        // A new map is assigned so the state change is observed.
        selected.value =
            if (isSelected) {
                selected.value - access.id
            } else {
                selected.value + (access.id to plan.id)
            }
    }
}
