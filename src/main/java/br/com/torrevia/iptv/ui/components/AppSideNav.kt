/*
 * Draws a 190 dp wide vertical navigation rail with a two-line brand header and one focusable row
 * per AppRoute entry. The caller owns the current route: the rail keeps no state, compares each
 * entry with selected to choose highlight colors, and reports clicks through onSelect. Selection
 * and focus are styled differently. A selected row gets a tinted background and a red label, while
 * a focused row only turns its label bold.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.ui.theme.UltraColors

@Composable
fun AppSideNav(
    selected: AppRoute,
    onSelect: (AppRoute) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .width(190.dp)
            .fillMaxHeight()
            .background(UltraColors.background)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        UltraText("TORREVIA", fontSize = 21, bold = true)
        UltraText("IPTV", color = UltraColors.red, fontSize = 11, bold = true)
        Spacer(Modifier.height(28.dp))
        // Rows follow AppRoute declaration order, so reordering the enum reorders the menu.
        AppRoute.entries.forEach { route ->
            val onClick = remember(onSelect, route) { { onSelect(route) } }
            // Only the selected row gets an opaque background; the others stay transparent over
            // the rail color.
            TvFocusableBox(
                onClick = onClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                cornerRadius = 10.dp,
                backgroundColor = if (selected == route) Color(0xFF241017) else Color.Transparent,
                scaleFocused = 1.02f,
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) { focused ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    UltraText(
                        text = route.label,
                        fontSize = 14,
                        color = if (selected == route) UltraColors.red else UltraColors.text,
                        bold = selected == route || focused,
                    )
                }
            }
            // With this 4 dp gap, each route takes 52 dp of the column's height.
            Spacer(Modifier.height(4.dp))
        }
    }
}
