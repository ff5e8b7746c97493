package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import br.com.torrevia.iptv.core.assets.rememberPortalAssetModel
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.ui.theme.UltraColors
import coil.compose.AsyncImage

@Composable
private fun HeroShowcase(
    hero: Banner?,
    index: Int,
    count: Int,
    onPlay: () -> Unit,
    onMoreInfo: () -> Unit,
    playRequester: FocusRequester,
    infoRequester: FocusRequester,
    topNavRequester: FocusRequester? = null,
    focusDownRequester: FocusRequester? = null,
    focusRightRequester: FocusRequester? = null,
    onFocusChanged: (Boolean) -> Unit,
    onDpadDown: () -> Boolean,
    modifier: Modifier = Modifier,
) {
    // hasFocus rather than isFocused, so the callback reports true while either button inside the
    // hero holds focus.
    Box(
        modifier
            .onFocusChanged { onFocusChanged(it.hasFocus) }
            .background(Color.Black)
    ) {
        key(Unit) {
            Box(Modifier.fillMaxSize()) {
                // A null hero becomes an empty string here. The image is drawn only when a model
                // comes back non-null.
                val imageModel = rememberPortalAssetModel(hero?.imageUrl.orEmpty())
                if (imageModel != null) {
                    AsyncImage(
                        model = imageModel,
                        contentDescription = hero?.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Stops are evenly spaced, so the top half stays clear and the bottom half darkens
                // to 0xDD black, behind the buttons and dots.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Transparent, Color(0xDD000000)),
                        )
                    )
                )

                // Same null handling as the background image: without a model, no logo is drawn.
                val logoModel = rememberPortalAssetModel(hero?.logoUrl.orEmpty())
                if (logoModel != null) {
                    AsyncImage(
                        model = logoModel,
                        contentDescription = hero?.title,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = hd(32f), bottom = hd(20f))
                            .width(hd(180f))
                            .height(hd(120f)),
                        contentScale = ContentScale.Fit,
                    )
                }

                // A null hero gives a null type and no pill. Only "movie" and "series" get a
                // label.
                when (val catalogType = hero?.let { bannerCatalogType(it) }) {
                    "movie", "series" -> Box(
                        Modifier
                            .align(Alignment.TopStart)
                            .padding(start = hd(22f), top = hd(12f))
                    ) {
                        PillLabel(if (catalogType == "series") "SÉRIE" else "FILME", Color(0xCCAA0924))
                    }
                    else -> Unit
                }

                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = hd(22f), bottom = hd(14f)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Both buttons get the same up and down requesters and the same
                        // onDpadDown. Each passes its own requester first and the other button's
                        // in the next slots: play uses FocusRequester.Cancel where info uses
                        // playRequester.
                        ActionButton(
                            "Assistir agora",
                            true,
                            onPlay,
                            playRequester,
                            FocusRequester.Cancel,
                            infoRequester,
                            topNavRequester,
                            focusDownRequester,
                            onDpadDown,
                            Modifier.width(hd(138f)),
                        )
                        Spacer(Modifier.width(hd(8f)))
                        ActionButton(
                            "Mais informações",
                            false,
                            onMoreInfo,
                            infoRequester,
                            playRequester,
                            focusRightRequester,
                            topNavRequester,
                            focusDownRequester,
                            onDpadDown,
                            Modifier.width(hd(148f)),
                        )
                    }
                }

                // A single banner, or none, shows no position dots.
                if (count > 1) {
                    Row(
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = hd(20f), bottom = hd(16f)),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // At most 8 dots are drawn, so a dot is highlighted only while index is
                        // within 0..7.
                        repeat(count.coerceAtMost(8)) { i ->
                            Box(
                                Modifier
                                    .padding(horizontal = hd(3f))
                                    .width(if (i == index) hd(22f) else hd(9f))
                                    .height(hd(5f))
                                    .clip(RoundedCornerShape(hd(999f)))
                                    .background(
                                        if (i == index) UltraColors.Red else Color(0x88FFFFFF)
                                    )
                            )
                        }
                    }
                }
            }
        }
    }
}
