/*
 * Renders catalog entries as TV cards: a 2:3 poster tile, a rating badge, and a one-row live
 * channel entry. Both cards pass their click handlers, focus requesters and D-pad callbacks to
 * TvFocusableBox. They draw their content inside its lambda, which receives a focused flag.
 * PosterCard adds ImdbRatingBadge for movies and series, and the badge decides by itself whether
 * to draw anything. LiveChannelCard picks a single EPG status line from its text, loading and
 * resolved inputs.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.ui.theme.UltraColors

import coil.compose.AsyncImage

import java.util.Locale

@Composable
fun PosterCard(
    item: CatalogItemEntity,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.width(160.dp),
    fitPoster: Boolean = false,
    requester: FocusRequester? = null,
    focusLeft: FocusRequester? = null,
    focusRight: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    onDpadUp: (() -> Boolean)? = null,
    onDpadDown: (() -> Boolean)? = null,
    onDpadLeft: (() -> Boolean)? = null,
    onDpadRight: (() -> Boolean)? = null,
    onFocused: (() -> Unit)? = null,
    bringIntoViewOnFocus: Boolean = true,
) {
    // The lambda's focused flag is what makes the title overlay appear on the poster.
    TvFocusableBox(
        onClick = onClick,
        modifier = modifier,
        focusedScale = 1f,
        shape = 12.dp,
        requester = requester,
        focusLeft = focusLeft,
        focusRight = focusRight,
        focusUp = focusUp,
        focusDown = focusDown,
        onDpadUp = onDpadUp,
        onDpadDown = onDpadDown,
        onDpadLeft = onDpadLeft,
        onDpadRight = onDpadRight,
        onFocused = onFocused,
        bringIntoViewOnFocus = bringIntoViewOnFocus,
    ) { focused ->
        Column {
            // Fit shows the whole poster, letterboxed on the surface background. Crop fills the
            // 2:3 frame and trims whatever overflows.
            val scale = if (fitPoster) ContentScale.Fit else ContentScale.Crop
            // This box fixes the 2:3 frame and paints the surface colour behind it, so the space
            // keeps its shape whatever the image does.
            Box(
                Modifier.fillMaxWidth()
                    .aspectRatio(2f / 3f)
                    .background(UltraColors.surface),
            ) {
                AsyncImage(
                    item.poster, item.title,
                    Modifier.fillMaxWidth().aspectRatio(2f / 3f),
                    contentScale = scale,
                )
                // The comparison is exact and case-sensitive. Even for these types the badge can
                // draw nothing if the rating fails its checks.
                if (item.type == "movie" || item.type == "series") {
                    ImdbRatingBadge(
                        rating = item.rating,
                        modifier = Modifier.align(Alignment.TopEnd).padding(6.dp),
                        compact = true,
                    )
                }
                // The title appears only while the card is focused. It sits over a gradient that
                // darkens toward the bottom, so the text stays readable over the artwork.
                if (focused) {
                    Box(Modifier.matchParentSize().background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color(0xCC000000)))))
                    UltraText(item.title, bold = true, maxLines = 2, fontSize = 13,
                        modifier = Modifier.align(Alignment.BottomStart).padding(10.dp))
                }
            }
        }
    }
}

/**
 * Each check below returns early on failure, so the caller gets no badge at all instead of a
 * malformed one.
 */
@Composable
fun ImdbRatingBadge(
    rating: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Trimming and swapping the comma let decimal-comma input parse, so " 7,5 " becomes "7.5".
    val normalized = rating.trim().replace(',', '.')
    // matches requires the whole string to fit the pattern, not just part of it.
    if (!CATALOG_RATING_PATTERN.matches(normalized)) return
    // This is a second guard in case a string passes the pattern but still is not a valid double.
    val value = normalized.toDoubleOrNull() ?: return
    // Only values in the range (0, 10] are shown, so "0" or "11" produce no badge.
    if (value <= 0.0 || value > 10.0) return
    // Locale.US keeps a dot separator whatever the device locale is. One decimal place is always
    // shown, so "8" becomes "8.0" and "6.66" becomes "6.7".
    val display = String.format(Locale.US, "%.1f", value)

    // compact shrinks every padding and font size, so the badge fits in the corner of a poster.
    Row(
        modifier = modifier
            .background(Color(0xE6000000), RoundedCornerShape(5.dp))
            .padding(horizontal = if (compact) 4.dp else 6.dp, vertical = if (compact) 3.dp else 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .background(Color(0xFFF5C518), RoundedCornerShape(3.dp))
                .padding(horizontal = if (compact) 4.dp else 5.dp, vertical = 1.dp),
            contentAlignment = Alignment.Center,
        ) {
            UltraText("IMDb", color = Color.Black, bold = true, fontSize = if (compact) 8 else 10, maxLines = 1)
        }
        Spacer(Modifier.width(if (compact) 4.dp else 6.dp))
        UltraText(display, color = Color.White, bold = true, fontSize = if (compact) 9 else 12, maxLines = 1)
    }
}

@Composable
fun LiveChannelCard(
    item: CatalogItemEntity,
    epgText: String = "",
    epgLoading: Boolean = false,
    epgResolved: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onFocus: (() -> Unit)? = null,
    onDpadUp: (() -> Boolean)? = null,
    onDpadDown: (() -> Boolean)? = null,
    requester: FocusRequester? = null,
    focusLeft: FocusRequester? = null,
    focusRight: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    favorite: Boolean = false,
    selected: Boolean = false,
    onLongClick: (() -> Unit)? = null,
) {
    // The height is fixed at 66dp. The focused border is always red, while selected also turns the
    // resting border and background red. This card opts out of the bring-into-view behaviour that
    // PosterCard turns on by default.
    TvFocusableBox(
        onClick = onClick,
        modifier = modifier.height(66.dp),
        focusedScale = 1f,
        shape = 10.dp,
        focusedBorder = UltraColors.Red,
        normalBorder = if (selected) UltraColors.Red else Color(0xFF2A2A32),
        backgroundColor = if (selected) Color(0xFF241017) else UltraColors.Surface,
        contentPadding = PaddingValues(horizontal = 12.dp),
        requester = requester,
        focusLeft = focusLeft,
        focusRight = focusRight,
        focusUp = focusUp,
        focusDown = focusDown,
        onDpadUp = onDpadUp,
        onDpadDown = onDpadDown,
        onFocused = onFocus,
        onLongClick = onLongClick,
        bringIntoViewOnFocus = false,
    ) { focused ->
        Row(Modifier.fillMaxWidth().height(66.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(item.poster, item.title, Modifier.width(44.dp).height(44.dp), contentScale = ContentScale.Fit)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the leftover width, which pushes the heart to
            // the right edge.
            Column(Modifier.weight(1f)) {
                UltraText(item.title, color = if (selected) UltraColors.Red else UltraColors.Text,
                    bold = focused || selected, maxLines = 1, fontSize = 14)
                // Real text wins first, then the loading message, then "not available" once
                // resolved. If both loading and resolved are true and the text is blank, the
                // loading message is shown.
                val epgLine = when {
                    epgText.isNotBlank() -> epgText
                    epgLoading -> "EPG carregando..."
                    epgResolved -> "EPG não disponível"
                    else -> ""
                }
                // When no case applies, the line is left out, so the title stands alone.
                if (epgLine.isNotBlank()) {
                    UltraText(epgLine, color = UltraColors.Muted, fontSize = 9, maxLines = 1)
                }
            }
            // The heart only appears for favourites, and its spacer is added with it.
            if (favorite) {
                Spacer(Modifier.width(8.dp))
                UltraText("♥", color = UltraColors.Red, bold = true, fontSize = 18, maxLines = 1)
            }
        }
    }
}
