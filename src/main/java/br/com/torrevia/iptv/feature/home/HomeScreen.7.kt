package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import br.com.torrevia.iptv.core.assets.rememberPortalAssetModel
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import coil.compose.AsyncImage

/**
 * Featured card with a fixed width and a 16:9 height. All focus links and D-pad handlers are
 * optional and passed straight through to TvFocusableBox.
 */
@Composable
private fun HomeFeaturedPosterCard(
    item: CatalogItemEntity,
    cardWidth: Dp,
    requester: FocusRequester? = null,
    focusLeft: FocusRequester? = null,
    focusRight: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    onDpadUp: (() -> Boolean)? = null,
    onDpadDown: (() -> Boolean)? = null,
    onClick: () -> Unit
) {
    TvFocusableBox(
        onClick,
        Modifier
            .width(cardWidth)
            .aspectRatio(16f / 9f),
        1.03f,
        hd(5f),
        Color.White,
        Color(0x552A2A32),
        Color.Transparent,
        requester = requester,
        focusLeft = focusLeft,
        focusRight = focusRight,
        focusUp = focusUp,
        focusDown = focusDown,
        onDpadUp = onDpadUp,
        onDpadDown = onDpadDown,
        initiallyFocused = true
    ) { _ ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF111923))
        ) {
            // The poster is used only when the backdrop is blank, so the later isBlank checks also
            // tell whether the artwork is the poster.
            val artwork = rememberPortalAssetModel(item.backdrop.ifBlank { item.poster })
            // Without a backdrop the poster is shown fitted over a blurred, darkened copy of itself.
            if (item.backdrop.isBlank()) {
                AsyncImage(
                    model = artwork,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxSize()
                        .blur(hd(18f))
                )
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x88000000))
                )
            }
            AsyncImage(
                model = artwork,
                contentDescription = item.title,
                contentScale = if (item.type == "platform" || item.backdrop.isBlank()) ContentScale.Fit else ContentScale.Crop,
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x33111923))
            )

            // The gradient and title appear only on the poster fallback. A backdrop card shows the
            // title only as the image's content description.
            if (item.backdrop.isBlank()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    Color(0xDD080B12)
                                )
                            )
                        )
                )

                // The gradient darkens the bottom edge so this title, capped at two lines, stays
                // readable over the poster.
                UltraText(
                    text = item.title,
                    fontSize = hi(12),
                    bold = true,
                    maxLines = 2,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(hd(9f))
                )
            }
        }
    }
}
