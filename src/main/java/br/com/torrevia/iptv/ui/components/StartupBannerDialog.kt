package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.graphics.drawable.toBitmap

import br.com.torrevia.iptv.core.provisioning.SessionRepository

import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult

import kotlinx.coroutines.withTimeoutOrNull

// Banner informativo exibido na abertura do app, quando o repositorio retorna um.
// Dialog modal centralizado, com largura calculada a partir das proporcoes da
// imagem para que o conteudo nao passe de 80% da altura da tela. Tem somente o
// botao "FECHAR".
@Composable
fun StartupBannerHost(
    repository: SessionRepository,
    offline: Boolean,
    updateVisible: Boolean
) {
    val context = LocalContext.current
    var bitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var title by remember { mutableStateOf("") }

    // Keyed on offline, so changing it cancels a running load and starts the effect again.
    LaunchedEffect(offline) {
        if (offline) return@LaunchedEffect
        // A null banner means nothing is shown for this run.
        val banner = repository.startupBannerOnce() ?: return@LaunchedEffect
        // Baixa e decodifica a imagem com limite de 8s; qualquer erro ou timeout
        // resulta em null e o dialogo nao aparece.
        val result = withTimeoutOrNull(8_000) {
            runCatching {
                val request = ImageRequest.Builder(context)
                    .data(banner.imageUrl)
                    .size(1280, 720)
                    .allowHardware(false)
                    .build()
                Coil.imageLoader(context).execute(request)
            }.getOrNull()
        }
        // So exibe quando a imagem foi carregada com sucesso.
        if (result is SuccessResult) {
            title = banner.title
            bitmap = result.drawable.toBitmap().asImageBitmap()
        }
    }

    // Nao exibe o banner enquanto o aviso de atualizacao estiver visivel.
    val image = bitmap
    // While updateVisible is true the bitmap is kept, so the banner still appears after the update
    // notice closes.
    if (image == null || updateVisible) return
    // Clearing the bitmap makes the early return above drop the Dialog. The effect does not load
    // again unless offline changes.
    val onClose: () -> Unit = { bitmap = null }

    // Clique fora nao fecha: o usuario fecha pelo botao FECHAR ou pelo voltar.
    // Largura calculada pelo menor enquadramento que respeita a altura (<= 80% da
    // tela, com 68dp reservados para padding + espacamento + botao) e a proporcao
    // da imagem real.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        // Preenche a tela para centralizar o conteudo na horizontal e na vertical.
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Height is clamped to 1 so a zero-height bitmap cannot cause a division by zero.
            val aspect = image.width.toFloat() / image.height.coerceAtLeast(1)
            // Paisagem: 55% da largura; retrato: 90%. Limitada tambem pela altura
            // disponivel, com no maximo 960dp e no minimo 120dp.
            val uncappedWidth = if (maxWidth > maxHeight) maxWidth * 0.55f else maxWidth * 0.90f
            // For example, a 960x540dp window with a 16:9 image gives 528dp from the landscape
            // share and 647dp from the height limit, so the width is 528dp.
            val width = minOf(uncappedWidth, (maxHeight * 0.80f - 68.dp) * aspect, 960.dp)
                .coerceAtLeast(120.dp)
            Column(
                modifier = Modifier
                    .width(width)
                    .background(Color(0xFF12161D), RoundedCornerShape(14.dp))
                    .border(1.dp, Color(0xFF454D59), RoundedCornerShape(14.dp))
                    .padding(10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The image height follows width / aspect, which keeps the column inside the
                // height budget used for width.
                Image(
                    bitmap = image,
                    contentDescription = title,
                    modifier = Modifier.fillMaxWidth().aspectRatio(aspect),
                    // A caixa segue a proporcao da imagem; sem distorcao.
                    contentScale = ContentScale.Fit
                )
                Spacer(Modifier.height(10.dp))
                // No controle remoto/D-pad o botao precisa ter foco. O foco e pedido
                // um frame depois da abertura do Dialog.
                val focus = remember { FocusRequester() }
                // This stays false until the delayed focus request lands, so the button first
                // draws with the thin border.
                var focused by remember { mutableStateOf(false) }
                // Borda branca e mais grossa quando focado; o clique fecha o dialogo.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(42.dp)
                        .focusRequester(focus)
                        .onFocusChanged { focused = it.isFocused }
                        .background(Color(0xFFE9002D), RoundedCornerShape(10.dp))
                        .border(
                            if (focused) 2.dp else 1.dp,
                            if (focused) Color.White else Color(0xFFFC3655),
                            RoundedCornerShape(10.dp)
                        )
                        .clickable(onClick = onClose),
                    contentAlignment = Alignment.Center
                ) {
                    BasicText(
                        text = "FECHAR",
                        style = TextStyle(color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    )
                }
                // Requesting focus before the button's focus modifier is attached throws, so this
                // waits for one frame to pass first.
                LaunchedEffect(Unit) {
                    withFrameNanos { }
                    focus.requestFocus()
                }
            }
        }
    }
}
