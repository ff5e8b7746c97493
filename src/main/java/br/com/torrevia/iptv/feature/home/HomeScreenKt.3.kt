package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.TvFocusableBox

/**
 * Focus targets and D-pad callbacks pass unchanged to TvFocusableBox. The content is drawn with
 * the box's focused flag.
 */
@Composable
private fun ContinueWatchingCard(
    row: WatchProgressEntity,
    posterUrl: String,
    horizontalCover: Boolean,
    catalog: CatalogRepository,
    cardHeight: Dp,
    requester: FocusRequester? = null,
    focusLeft: FocusRequester? = null,
    focusRight: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    onDpadRight: (() -> Boolean)? = null,
    onDpadUp: (() -> Boolean)? = null,
    onDpadDown: (() -> Boolean)? = null,
    onFocused: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Sem duração conhecida, mas com posição salva: progresso simbólico de 8%.
    val ratio =
        if (row.durationMs > 0L) {
            (row.positionMs.toFloat() / row.durationMs.toFloat()).coerceIn(0f, 1f)
        } else if (row.positionMs > 0L) {
            0.08f
        } else {
            // Zero covers a negative position with unknown duration too; it keeps progressDisplay
            // at 0, so no bar is filled.
            0f
        }
    // Barra sempre visível quando há progresso: piso de 6% no preenchimento.
    val progressDisplay = if (ratio > 0f) ratio.coerceIn(0.06f, 1f) else 0f
    // Width follows a 16:9 frame of cardHeight, e.g. 180dp high gives 320dp wide.
    val cardWidth = cardHeight * (16f / 9f)

    // The box is hd(45f) taller than the 16:9 frame, and that extra height is not part of the
    // width calculation.
    TvFocusableBox(
        onClick = onClick,
        modifier = Modifier
            .width(cardWidth)
            .height(cardHeight + hd(45f)),
        focusScale = 1.035f,
        focusBorder = hd(5f),
        focusBorderColor = Color.White,
        focusBackground = Color(0x552A2A32),
        background = Color.Transparent,
        focusRequester = requester,
        focusLeft = focusLeft,
        focusRight = focusRight,
        focusUp = focusUp,
        focusDown = focusDown,
        onDpadUp = onDpadUp,
        onDpadDown = onDpadDown,
        onDpadRight = onDpadRight,
        onFocused = onFocused,
        showFocusBorder = true,
    ) { focused ->
        continueWatchingCardContent(
            cardHeight = cardHeight,
            row = row,
            posterUrl = posterUrl,
            horizontalCover = horizontalCover,
            progressDisplay = progressDisplay,
            catalog = catalog,
            scope = this,
            focused = focused,
        )
    }
}
