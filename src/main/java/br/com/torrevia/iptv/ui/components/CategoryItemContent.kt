/*
 * Draws the label of one category row, showing the selected category in red and bold, and bolding
 * a row that has focus. The adult flag and the unlock state decide whether a lock symbol is put
 * before the name.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.ui.theme.UltraColors

internal class CategoryItemContent(
    private val adult: Boolean,
    private val adultAccessManager: AdultAccessManager,
    private val category: CategoryEntity,
    private val selectedCategory: MutableState<String>
) {
    @Composable
    operator fun invoke(
        boxScope: BoxScope,
        focused: Boolean
    ) {
        // Lock icon para adultos bloqueados
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
            // Example: an adult category named Movies shows as "🔒 Movies" while access is locked
            // and as plain Movies once unlocked.
            val displayName = if (adult && !adultAccessManager.isUnlocked()) "🔒 ${category.name}" else category.name
                // Selection is compared by category id, so two categories sharing a name are still
                // told apart; a selected row stays bold even without focus.
                UltraText(
                    displayName,
                    maxLines = 1,
                    fontSize = 12,
                    color = if (category.id == selectedCategory.value) UltraColors.red else UltraColors.text,
                    bold = focused || category.id == selectedCategory.value
                )
            }
    }
}
