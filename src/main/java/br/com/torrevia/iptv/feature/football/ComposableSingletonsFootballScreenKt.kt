/*
 * Holds four composable lambdas as fields of one internal object, for the football screen. Two of
 * them draw a centered, bold back label. The other two draw an event row and a lineup player row
 * inside FootballFocusRow. No lambda keeps state, and each one draws only from its own argument.
 */
package br.com.torrevia.iptv.feature.football

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.network.FootballEventDto
import br.com.torrevia.iptv.core.network.FootballLineupPlayerDto
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

internal object `ComposableSingletons$FootballScreenKt` {
    /**
     * The Boolean argument is ignored, so the label looks the same whatever the caller passes.
     * fillMaxSize with center alignment places the text in the middle of the receiving box.
     */
    val matchBackLabel: @Composable BoxScope.(Boolean) -> Unit = { _ ->
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            UltraText(
                text = "VOLTAR",
                size = 8,
                bold = true
            )
        }
    }

    val matchEventRow: @Composable (FootballEventDto) -> Unit = { event ->
        FootballFocusRow(container = Color(0x8024282F)) {
            UltraText(
                text = "${event.minute}${event.extra?.let { "+$it" } ?: ""}'",
                modifier = Modifier.width(58.dp),
                size = 11,
                bold = true
            )
            // The same type and detail pair goes to both eventTypePt and eventColor, so the label
            // and its color always match.
            UltraText(
                text = eventTypePt(event.type, event.detail),
                modifier = Modifier.width(150.dp),
                size = 10,
                color = eventColor(event.type, event.detail),
                bold = true
            )
            // weight(1f) gives this column whatever width the fixed columns and the team name
            // leave free.
            Column(modifier = Modifier.weight(1f)) {
                // Falls back to the team name when no player is given
                UltraText(
                    text = event.player.ifBlank { event.team.name },
                    size = 11,
                    bold = true
                )
                // Rows without an assist get no second line.
                if (event.assist.isNotBlank()) {
                    UltraText(
                        text = "Assistência: ${event.assist}",
                        size = 9,
                        color = UltraColors.muted
                    )
                }
            }
            // The team name shows here even when the player text above already fell back to it.
            UltraText(
                text = event.team.name,
                size = 9,
                color = UltraColors.muted,
                maxLines = 1
            )
        }
    }

    val lineupPlayerRow: @Composable (FootballLineupPlayerDto) -> Unit = { player ->
        FootballFocusRow(
            container = Color(0x70252930),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
            spacing = 7.dp
        ) {
            // The headshot is 34 dp wide, and the Spacer adds 9 dp after it.
            PlayerHeadshot(player, 34.dp)
            Spacer(modifier = Modifier.width(9.dp))
            UltraText(
                text = (player.number?.toString() ?: "-").padStart(2, ' '),
                modifier = Modifier.width(30.dp),
                size = 10,
                bold = true
            )
            UltraText(
                text = player.name,
                modifier = Modifier.weight(1f),
                size = 10
            )
            UltraText(
                text = positionPt(player.position),
                size = 9,
                color = UltraColors.muted
            )
        }
    }

    /**
     * Same as matchBackLabel: the Boolean is ignored.
     */
    val lineupsBackLabel: @Composable BoxScope.(Boolean) -> Unit = { _ ->
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            UltraText(
                text = "VOLTAR",
                size = 8,
                bold = true
            )
        }
    }
}
