/*
 * Renders one row of the live category list as a single line of text whose prefix, colour and
 * focus styling depend on the adult lock, the favorites id and the current selection. The
 * selection is read from shared state, so the selected row stays highlighted even while focus is
 * on another row.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

@Composable
internal fun CategoryItemContent(
    category: CategoryEntity,
    focused: Boolean,
    adult: Boolean,
    adultAccessManager: AdultAccessManager,
    selectedCategory: MutableState<String?>
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
        // Locked adult categories show a padlock, the favorites entry a heart.
        val baseText = when {
            // This check comes first, so a locked adult category never gets the heart prefix even
            // if its id is the favorites id.
            adult && !adultAccessManager.isUnlocked() -> "🔒 "
            category.id == "__live_favorites__" -> "♥ "
            else -> ""
        }
        UltraText(
            text = baseText + category.name,
            size = 12,
            maxLines = 1,
            color = if (category.id == selectedCategory.value) UltraColors.red else UltraColors.text,
            focused = focused || category.id == selectedCategory.value
        )
    }
}
