/*
 * Renders a modal Pix payment screen for a device renewal charge, built from a created payment,
 * the chosen device names and a unit price. The QR bitmap is produced off the main thread, then
 * shown beside the plan, the price breakdown and the status. The caller owns the approval, expiry
 * and status text; the dialog only reflects them and reports the chosen action through two
 * callbacks. One FocusRequester links a launched effect with the single action button, so D-pad
 * focus lands on that button when the dialog opens and again whenever approval changes.
 */
package br.com.torrevia.iptv.feature.account

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import br.com.torrevia.iptv.R
import br.com.torrevia.iptv.core.network.PaymentCreateResponse
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Pix do fluxo "gerenciar dispositivos".
 *
 * O diálogo não fecha sozinho ao pagar: quando a cobrança é aprovada, o botão
 * passa a CONTINUAR e o próprio cliente decide seguir.
 */
@Composable
fun NativeDevicePixDialog(
    created: PaymentCreateResponse,
    deviceNames: List<String>,
    unitPrice: Double,
    statusText: String,
    approved: Boolean,
    expired: Boolean,
    onBackToPlans: () -> Unit,
    onContinue: () -> Unit
) {
    // Without a payment the composable returns before calling Dialog, so nothing is shown at all.
    val payment = created.payment ?: return
    val isUnavailable = pixUnavailable(payment.status)
    // Remembered so the same requester survives recomposition; it is shared by the focus effect
    // below and the action button.
    val continueFocusRequester = remember { FocusRequester() }

    // Usa a imagem enviada pelo backend; se não houver, gera o QR a partir do payload Pix.
    val qrBitmap by produceState<Bitmap?>(initialValue = null, payment.qrCodeBase64, payment.pixPayload) {
        // Decoding and QR generation run on the Default dispatcher. The state starts at null, so
        // the fallback text shows until this finishes, and it is recomputed only when the base64
        // image or the payload changes.
        value = withContext(Dispatchers.Default) {
            runCatching {
                // substringAfter with the whole string as the missing-delimiter value strips a
                // data URI prefix when present: "data:image/png;base64,AAAA" becomes "AAAA", while
                // a bare "AAAA" is kept as is.
                val fromBackend = payment.qrCodeBase64
                    .substringAfter("base64,", payment.qrCodeBase64)
                    .takeIf { it.isNotBlank() }
                    ?.let {
                        // The inner runCatching turns a bad base64 string into null.
                        // BitmapFactory.decodeByteArray also returns null for undecodable bytes,
                        // so either failure falls through to local generation instead of ending
                        // the whole block.
                        runCatching {
                            val bytes = Base64.decode(it, Base64.DEFAULT)
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        }.getOrNull()
                    }
                if (fromBackend != null) return@runCatching fromBackend
                // A blank payload leaves no way to build a QR, so the result is null and the box
                // shows the unavailable text.
                val payload = payment.pixPayload.takeIf { it.isNotBlank() } ?: return@runCatching null
                val size = 480
                // The matrix is requested at 480 by 480 modules-to-pixels, matching the bitmap so
                // each matrix cell maps to one pixel.
                val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size)
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                // The pixels are filled in row-major order: index = y * size + x, so index 481
                // gives x = 1, y = 1.
                val pixels = IntArray(size * size) { index ->
                    val x = index % size
                    val y = index / size
                    if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
                }
                // The stride equals the width because the array holds exactly one 480-pixel row
                // per line with no gaps.
                bitmap.setPixels(pixels, 0, size, 0, 0, size, size)
                bitmap
            }.getOrNull()
        }
    }

    // The empty onDismissRequest, together with back and outside dismissal turned off, means the
    // dialog only goes away when the caller reacts to one of the two callbacks. Turning off the
    // platform width lets the content fill the window.
    Dialog(
        onDismissRequest = { },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        val view = LocalView.current
        // Keyed on approved, so the effect reruns when the button switches from back-to-plans to
        // continue. withFrameNanos waits one frame so the button is composed before it is focused.
        LaunchedEffect(approved) {
            withFrameNanos { }
            // Espera a janela do diálogo receber foco antes de focar o botão.
            while (!view.hasWindowFocus()) {
                // The window focus is polled every 50 ms. If it never arrives, the loop only stops
                // when the effect is cancelled, either by leaving composition or by a change in
                // approved.
                delay(50)
            }
            continueFocusRequester.requestFocus()
        }

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xC9000000))
                .padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            // maxHeight is measured inside the 12 dp padding. Below 600 dp the compact sizes are
            // used for the QR, the fonts, the spacing and the button.
            val isShort = maxHeight < 600.dp
            val qrSize = if (isShort) 160.dp else 210.dp
            // Because widthIn comes first, the fraction applies to the capped width. At 1000 dp
            // available, the cap is 660 and 75% of it gives 495 dp; at 500 dp available, 96% gives
            // 480 dp. The height cap plus verticalScroll lets tall content scroll instead of
            // clipping.
            val dialogModifier = Modifier
                .widthIn(max = 660.dp)
                .fillMaxWidth(if (maxWidth < 600.dp) 0.96f else 0.75f)
                .heightIn(max = maxHeight - 12.dp)
                .background(Color(0xFF111B26), RoundedCornerShape(16.dp))
                .border(1.dp, Color(0xFF405066), RoundedCornerShape(16.dp))

            // focusGroup makes the column one focus group, which is what lets its onExit handler
            // veto moves that would leave it.
            Column(
                modifier = dialogModifier
                    // Mantém o foco dentro do diálogo.
                    .focusProperties { onExit = { cancelFocusChange() } }
                    .focusGroup()
                    .verticalScroll(rememberScrollState())
                    .padding(if (isShort) 18.dp else 26.dp),
                verticalArrangement = Arrangement.spacedBy(if (isShort) 10.dp else 16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Image(
                    painter = painterResource(R.drawable.torrevia_logo),
                    contentDescription = "TorreVia",
                    modifier = Modifier.width(140.dp).height(35.dp)
                )
                // The title depends only on pixUnavailable(payment.status), not on approval or
                // expiry.
                UltraText(if (isUnavailable) "Pix não disponível" else "Pague com Pix", fontSize = if (isShort) 22 else 28, bold = true)

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(if (isShort) 16.dp else 24.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Box(
                        modifier = Modifier
                            .size(qrSize)
                            .background(Color.White, RoundedCornerShape(10.dp))
                            .padding(10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The branches are checked in order, so an unavailable charge hides any QR
                        // even if one was decoded. A null bitmap, whether it is still loading or
                        // failed, shows the fallback text.
                        when {
                            isUnavailable -> UltraText(
                                text = "Cobrança encerrada.\nVolte aos planos para gerar outro Pix.",
                                color = Color.Black,
                                fontSize = 12
                            )
                            // requireNotNull is needed because a delegated property cannot be
                            // smart-cast after the null check.
                            qrBitmap != null -> Image(
                                bitmap = requireNotNull(qrBitmap).asImageBitmap(),
                                contentDescription = "QR Code do pagamento Pix",
                                modifier = Modifier.fillMaxSize()
                            )
                            else -> UltraText(
                                text = "QR Code indisponível.\nVolte aos planos para consultar o pedido.",
                                color = Color.Black,
                                fontSize = 11
                            )
                        }
                    }

                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(if (isShort) 7.dp else 10.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // If plan is null, this line reads "TorreVia • 0 dias".
                        val planCopy = created.plan
                        // A lifetime plan ignores the plan's name and duration entirely.
                        UltraText(
                            text = if (planCopy?.isLifetime == true) "Vitalício • pagamento único"
                            else "${planCopy?.name ?: "TorreVia"} • ${planCopy?.durationDays ?: 0} dias",
                            fontSize = if (isShort) 16 else 20,
                            bold = true
                        )
                        UltraText(
                            text = deviceNames.joinToString(" + "),
                            color = Color(0xFFCAD3DF),
                            fontSize = if (isShort) 11 else 14
                        )
                        // The total comes from the payment itself, while the line below is built
                        // from the device count and unitPrice. Neither value is computed from the
                        // other here.
                        UltraText(pixCurrency(payment.amount), fontSize = if (isShort) 28 else 36, bold = true)
                        UltraText(
                            text = "${deviceNames.size} dispositivos × ${pixCurrency(unitPrice)}",
                            color = Color(0xFFCAD3DF),
                            fontSize = if (isShort) 10 else 13
                        )
                        // The status precedence is unavailable, then approved, then the caller's
                        // text, which falls back to "Aguardando pagamento" when blank.
                        UltraText(
                            text = when {
                                isUnavailable -> pixUnavailableMessage(payment.status, payment.statusDetail)
                                approved -> "● Pagamento confirmado"
                                else -> "● ${statusText.ifBlank { "Aguardando pagamento" }}"
                            },
                            color = if (approved) Color(0xFF55DF8B) else Color(0xFFFFC35C),
                            fontSize = if (isShort) 11 else 14,
                            bold = true
                        )
                        UltraText(
                            text = if (isUnavailable) "Você pode gerar outra cobrança sem cancelar as anteriores."
                            else "Escaneie com o app do seu banco. A confirmação renova os dispositivos selecionados automaticamente.",
                            color = Color(0xFFCAD3DF),
                            fontSize = if (isShort) 10 else 13
                        )
                    }
                }

                // The single button changes both its action and its label with approved. Its
                // focusRequester is the one the launched effect focuses.
                TvFocusableBox(
                    onClick = if (approved) onContinue else onBackToPlans,
                    modifier = Modifier.fillMaxWidth().height(if (isShort) 40.dp else 48.dp),
                    cornerRadius = 10.dp,
                    focusedBorderColor = Color.White,
                    unfocusedBorderColor = Color(0xFF4B5B70),
                    backgroundColor = if (approved) UltraColors.red else Color(0xFF2B3747),
                    focusRequester = continueFocusRequester,
                    initiallyFocused = true
                ) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        UltraText(
                            text = if (approved) "CONTINUAR" else "VOLTAR AOS PLANOS",
                            bold = true,
                            fontSize = 13
                        )
                    }
                }

                Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF344152)))
                // The footer depends only on expired, independent of the payment status.
                UltraText(
                    text = if (expired) "Assinatura vencida: acesso bloqueado até confirmar o pagamento."
                    else "A confirmação atualiza automaticamente os dispositivos selecionados.",
                    color = Color(0xFFCAD3DF),
                    fontSize = if (isShort) 10 else 12
                )
            }
        }
    }
}
