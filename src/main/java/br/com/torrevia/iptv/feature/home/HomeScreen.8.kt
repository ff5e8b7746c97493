package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import br.com.torrevia.iptv.core.assets.rememberPortalAssetModel
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import coil.compose.AsyncImage

// Continue-watching card: poster (with a blurred backdrop for vertical covers), a resume frame
// that is reloaded while it keeps failing, the progress bar, the title and the episode label.
@Composable
private fun ContinueWatchingCard(
    row: WatchProgressEntity,
    posterUrl: String,
    horizontalCover: Boolean,
    cardHeight: Dp,
    visibleFraction: Float,
    catalog: CatalogRepository,
) {
    TvFocusableBox { focused ->
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(cardHeight)
                        .clip(RoundedCornerShape(hd(5f))),
                    contentAlignment = Alignment.TopStart,
                ) {
                    val context = LocalContext.current
                    // Both counters are keyed on the row's content and update time, so a different
                    // item or a newer progress save starts again with no failures.
                    var failedAttempts by remember(row.contentKey, row.updatedAt) { mutableIntStateOf(0) }
                    var retry by remember(row.contentKey, row.updatedAt) { mutableIntStateOf(0) }
                    LaunchedEffect(failedAttempts) {
                        // Each failure triggers a new load attempt of the resume frame.
                        if (failedAttempts > 0) {
                            // Copying the count into retry builds a new model and a fresh image,
                            // which is the next attempt.
                            retry = failedAttempts
                        }
                    }
                    // Retry is part of the key, so each attempt gets its own model. A null model
                    // means there is no frame, and the poster alone is shown.
                    val resumeFrameModel = remember(row.contentKey, row.updatedAt, retry) {
                        catalog.resumeFrameModel(context, row, retry)
                    }
                    val posterModel = rememberPortalAssetModel(posterUrl)
                    // For vertical covers, a blurred, darkened crop fills the box behind a fitted
                    // poster, so the whole cover stays visible without empty bars.
                    if (!horizontalCover) {
                        AsyncImage(
                            model = posterModel,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize().blur(hd(18f)),
                            contentScale = ContentScale.Crop,
                        )
                        Box(modifier = Modifier.fillMaxSize().background(Color(0x88000000)))
                    }
                    // The poster is drawn before the resume frame, so it shows through whenever
                    // the frame is missing, loading or dropped.
                    AsyncImage(
                        model = posterModel,
                        contentDescription = row.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = if (horizontalCover) ContentScale.Crop else ContentScale.Fit,
                    )
                    // The resume frame is dropped after more than two failed loads.
                    if (resumeFrameModel != null && failedAttempts <= 2) {
                        // Keying on retry discards the failed image's state, so the new attempt
                        // starts from scratch instead of reusing the old request.
                        key(retry) {
                            AsyncImage(
                                model = resumeFrameModel,
                                contentDescription = "Retomar ${row.title}",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                                onError = {
                                    failedAttempts = retry + 1
                                }
                            )
                        }
                    }
                    // matchParentSize lets the gradient cover the images without adding to the
                    // box's measured size.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        Color.Transparent,
                                        Color(0x12000000),
                                        Color(0x55000000),
                                    )
                                )
                            )
                    )
                    // At zero progress the bar is hidden. Otherwise the fraction sets the filled
                    // width, for example 0.25 fills a quarter of the track.
                    if (visibleFraction > 0f) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(horizontal = hd(9f), vertical = hd(9f))
                                .fillMaxWidth()
                                .height(hd(7f))
                                .clip(RoundedCornerShape(hd(999f)))
                                .background(Color(0xD91A1D24)),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(visibleFraction)
                                    .fillMaxHeight()
                                    .background(UltraColors.red)
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(hd(3f)))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(hd(29f))
                        .padding(horizontal = hd(6f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // A blank series title falls back to the item title.
                    UltraText(
                        text = row.seriesTitle.ifBlank { row.title },
                        modifier = if (focused) {
                            // When focused, the title is one scrolling line that starts after one
                            // second and repeats indefinitely. When not focused, it wraps to two
                            // lines.
                            Modifier
                                .fillMaxWidth()
                                .basicMarquee(iterations = Int.MAX_VALUE, initialDelayMillis = 1000, velocity = hd(22f))
                        } else {
                            Modifier.fillMaxWidth()
                        },
                        fontSize = hi(11),
                        maxLines = if (focused) 1 else 2,
                        fontWeight = true,
                    )
                }
                // The season and episode label is shown only for episodes.
                if (row.contentType == "episode") {
                    UltraText(
                        text = "T${row.seasonNumber} · E${row.episodeNumber}",
                        modifier = Modifier.padding(horizontal = hd(6f)),
                        fontSize = hi(9),
                        color = Color(0xDDFFFFFF),
                        maxLines = 1,
                    )
                }
            }
    }
}
