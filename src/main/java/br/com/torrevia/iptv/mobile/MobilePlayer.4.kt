package br.com.torrevia.iptv.mobile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.EpgNow

private fun Modifier.controlSemantics(label: String) = semantics { contentDescription = label }
private fun DrawScope.drawPlayerIcon(icon: String) {
    val w = size.width
    val h = size.height
    val c = Color.White
    val stroke = 2.dp.toPx()
    when (icon) {
        "previous" -> {
            line(c, w, h, stroke, .8f, .15f, .35f, .5f)
            line(c, w, h, stroke, .35f, .5f, .8f, .85f)
            line(c, w, h, stroke, .15f, .15f, .15f, .85f)
        }
        "back" -> {
            line(c, w, h, stroke, .7f, .15f, .3f, .5f)
            line(c, w, h, stroke, .3f, .5f, .7f, .85f)
        }
        "play" -> {
            val p = Path().apply { moveTo(w * .2f, h * .1f); lineTo(w * .9f, h * .5f); lineTo(w * .2f, h * .9f); close() }
            drawPath(p, c)
        }
        "pause" -> { line(c, w, h, stroke, .3f, .1f, .3f, .9f); line(c, w, h, stroke, .7f, .1f, .7f, .9f) }
        "next" -> {
            line(c, w, h, stroke, .2f, .15f, .65f, .5f); line(c, w, h, stroke, .65f, .5f, .2f, .85f); line(c, w, h, stroke, .85f, .15f, .85f, .85f)
        }
        "close" -> { line(c, w, h, stroke, .2f, .2f, .8f, .8f); line(c, w, h, stroke, .8f, .2f, .2f, .8f) }
        "grid" -> {
            // Two-by-two outlined squares: each is .38 wide at offset 0 or .55, leaving a .17 gap.
            for (x in 0..1) for (y in 0..1) drawRect(c, Offset(x * w * .55f, y * h * .55f), Size(w * .38f, h * .38f), style = Stroke(stroke))
        }
        else -> {
            // Unknown icon names fall through to four corner brackets. For "fit" the inset is .25,
            // so each arm runs from .25 to .5 and meets the others at the centre. Any other name
            // insets .05, so the arms run .05 to .3 along the edges.
            val m = if (icon == "fit") .25f else .05f
            fun corner(sx: Int, sy: Int) { val x = if (sx == 0) m else 1f - m; val y = if (sy == 0) m else 1f - m; val dx = if (sx == 0) m + .25f else 1f - m - .25f; val dy = if (sy == 0) m + .25f else 1f - m - .25f; line(c, w, h, stroke, x, y, dx, y); line(c, w, h, stroke, x, y, x, dy) }
            listOf(0 to 0, 1 to 0, 0 to 1, 1 to 1).forEach { (x, y) -> corner(x, y) }
        }
    }
}
/**
 * Coordinates are fractions of the canvas, scaled by w and h.
 */
private fun DrawScope.line(c: Color, w: Float, h: Float, stroke: Float, x: Float, y: Float, x2: Float, y2: Float) = drawLine(c, Offset(x * w, y * h), Offset(x2 * w, y2 * h), stroke)
@Composable private fun LiveGuide(channels: List<CatalogItemEntity>, categories: Map<String, String>, current: String, epg: (CatalogItemEntity) -> EpgNow?, close: () -> Unit, select: (CatalogItemEntity) -> Unit) {
    val query = remember { mutableStateOf("") }
    val category = remember { mutableStateOf("") }
    // Recomputed only when the channel list, query or category changes. A blank query or category
    // matches every channel, and the title match ignores case.
    val rows = remember(channels, query.value, category.value) { channels.filter { (category.value.isBlank() || it.categoryId == category.value) && (query.value.isBlank() || it.title.contains(query.value, true)) } }
    // Turning off the platform default width lets the guide grow wider than a standard dialog.
    Dialog(close, DialogProperties(usePlatformDefaultWidth = false)) {
        LiveGuideContent(categories, rows, current, select, epg, close, query, category)
    }
}
