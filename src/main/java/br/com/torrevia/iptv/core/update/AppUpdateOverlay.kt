/*
 * Shows a full-screen update dialog for every AppUpdateUiState except Idle. The header comes from
 * the state's version, the body depends on the state, and up to two buttons are shown. The caller
 * owns the state and handles the onPrimary and onLater actions; this code only decides what to
 * show and which actions are allowed. A mandatory version removes the "later" button and
 * Back-dismiss. Downloading and Installing remove every button, and focus then goes to the dialog
 * itself. Focus is requested after composition and is keyed to the version code and the state's
 * class, so moving to a new kind of state targets focus again.
 */
package br.com.torrevia.iptv.core.update

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

import java.util.Locale

import kotlinx.coroutines.delay

@Composable
fun AppUpdateOverlay(
    state: AppUpdateUiState,
    onPrimary: () -> Unit,
    onLater: () -> Unit
) {
    // The when covers every state. Idle returns before any Dialog is composed, so nothing is
    // shown. Every other state carries a version, and the header and the mandatory flag are read
    // from it whatever the state is.
    val baseVersion = when (state) {
        AppUpdateUiState.Idle -> return
        is AppUpdateUiState.Available -> state.version
        is AppUpdateUiState.Downloading -> state.version
        is AppUpdateUiState.PermissionRequired -> state.version
        is AppUpdateUiState.ReadyToInstall -> state.version
        is AppUpdateUiState.Installing -> state.version
        is AppUpdateUiState.Error -> state.version
    }
    val mandatory = baseVersion.mandatory
    val primaryEnabled = state !is AppUpdateUiState.Downloading && state !is AppUpdateUiState.Installing
    // Example: a mandatory Available state gives primaryEnabled true and cancelEnabled false, so
    // only the primary button is shown and Back cannot dismiss. A non-mandatory Downloading state
    // gives false for both.
    val cancelEnabled = !mandatory && primaryEnabled
    val stateVersionCode = baseVersion.versionCode
    // The key is the state's class, not the instance. Progress updates inside Downloading
    // therefore keep the same focus requester and do not rerun the focus effect.
    val stateKey = state::class
    // A new requester is created for each version and kind of state, and it is then attached to
    // the primary button composed for that state.
    val primaryFocusRequester = remember(stateVersionCode, stateKey) { FocusRequester() }
    // Dismiss requests from the dialog reach onLater only while cancelling is allowed. Remembering
    // the lambda keeps it the same object until cancelEnabled or onLater changes.
    val cancel = remember(cancelEnabled, onLater) {
        {
            if (cancelEnabled) {
                onLater()
            }
        }
    }

    // With clicks outside ignored, only Back can trigger onDismissRequest, and only when
    // cancelEnabled. Turning off the platform width lets the Box below cover the whole window.
    Dialog(
        onDismissRequest = cancel,
        properties = DialogProperties(
            dismissOnBackPress = cancelEnabled,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        val dialogFocusRequester = remember { FocusRequester() }
        LaunchedEffect(primaryEnabled, stateVersionCode, stateKey) {
            // Waiting for a frame lets the newly composed button attach its focus requester before
            // focus is requested.
            withFrameNanos { }
            // Aguarda um frame e um pequeno atraso antes de mover o foco.
            delay(150)
            if (primaryEnabled) {
                primaryFocusRequester.requestFocus()
            } else {
                // Durante download/instalação não há botão primário; o foco fica no próprio diálogo.
                dialogFocusRequester.requestFocus()
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .focusProperties { onExit = { cancelFocusChange() } }
                .focusGroup()
                .focusRequester(dialogFocusRequester)
                .focusable(enabled = !primaryEnabled)
                .background(Color(0xE6000000)),
            contentAlignment = Alignment.Center
        ) {
            // SpaceBetween pushes the button row to the bottom of the card, below the text column.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.82f)
                    .fillMaxHeight(0.88f)
                    .background(Color(0xFF11151B), RoundedCornerShape(26.dp))
                    .border(1.dp, Color(0xFF3A424D), RoundedCornerShape(26.dp))
                    .padding(22.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                // A weight that does not fill lets this column shrink to its content but never
                // grow past the space that is left. A long changelog then scrolls here instead of
                // pushing the buttons out of the card.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                UltraText(
                    if (mandatory) "ATUALIZAÇÃO OBRIGATÓRIA" else "NOVA VERSÃO DISPONÍVEL",
                    fontSize = 13,
                    color = if (mandatory) Color(0xFFFFB2B2) else UltraColors.red,
                    bold = true
                )
                Spacer(Modifier.height(10.dp))
                UltraText("TorreVia ${baseVersion.versionName}", fontSize = 32, bold = true)
                Spacer(Modifier.height(8.dp))
                // formatSize returns an empty string for a size of zero or less, and in that case
                // the separator and the size are left out of the line below.
                val sizeText = formatSize(baseVersion.apkSizeBytes)
                UltraText("Atualização do aplicativo${if (sizeText.isBlank()) "" else " • $sizeText"}", color = UltraColors.muted, fontSize = 15)
                Spacer(Modifier.height(22.dp))

                when (state) {
                    is AppUpdateUiState.Available -> {
                        UltraText(
                            if (mandatory) "Esta versão precisa ser instalada para continuar usando o TorreVia."
                            else "Encontramos uma nova versão do TorreVia. Atualize agora para receber as melhorias de estabilidade, navegação e reprodução.",
                            fontSize = 17
                        )
                        // The "what changed" section appears only for a non-blank changelog, and
                        // only in the Available state.
                        if (baseVersion.changelog.isNotBlank()) {
                            Spacer(Modifier.height(20.dp))
                            UltraText("O QUE MUDOU", color = UltraColors.muted, fontSize = 13, bold = true)
                            Spacer(Modifier.height(8.dp))
                            UltraText(baseVersion.changelog, fontSize = 16)
                        }
                    }
                    is AppUpdateUiState.Downloading -> {
                        UltraText("Baixando atualização...", fontSize = 18, bold = true)
                        Spacer(Modifier.height(16.dp))
                        ProgressBar(state.progress)
                        Spacer(Modifier.height(10.dp))
                        val total = formatSize(state.totalBytes)
                        val downloaded = formatSize(state.downloadedBytes)
                        // Example: progress 42, 12582912 bytes downloaded of 31457280 gives "42% •
                        // 12.0 MB de 30.0 MB". A total of zero or less drops the " de …" part.
                        UltraText(
                            "${state.progress}% • $downloaded${if (state.totalBytes > 0L) " de $total" else ""}",
                            color = UltraColors.muted,
                            fontSize = 15
                        )
                    }
                    is AppUpdateUiState.PermissionRequired -> {
                        UltraText("Autorize o TorreVia a instalar esta atualização.", fontSize = 18, bold = true)
                        Spacer(Modifier.height(12.dp))
                        UltraText(
                            "O Android abrirá a tela de permissão “Instalar apps desconhecidos”. Ative a permissão para o TorreVia e volte para o aplicativo.",
                            color = UltraColors.muted,
                            fontSize = 16
                        )
                    }
                    is AppUpdateUiState.ReadyToInstall -> {
                        UltraText("Download concluído. O APK está pronto para instalação.", fontSize = 18, bold = true)
                    }
                    is AppUpdateUiState.Installing -> {
                        UltraText("Instalador do Android aberto.", fontSize = 18, bold = true)
                        Spacer(Modifier.height(10.dp))
                        UltraText("Conclua a instalação. Depois, abra o TorreVia novamente para confirmar a nova versão no painel.", color = UltraColors.muted, fontSize = 16)
                    }
                    is AppUpdateUiState.Error -> {
                        UltraText("Não foi possível concluir a atualização.", fontSize = 18, bold = true, color = Color(0xFFFF8C95))
                        Spacer(Modifier.height(10.dp))
                        UltraText(state.message, fontSize = 16)
                    }
                    // Idle has already returned above, but this branch keeps the when exhaustive.
                    AppUpdateUiState.Idle -> Unit
                }
                }

                // During Downloading and Installing both flags are false, so the whole row and its
                // spacer are left out.
                if (primaryEnabled || cancelEnabled) {
                    Spacer(Modifier.height(24.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                        if (primaryEnabled) {
                            TvFocusableBox(
                                onClick = onPrimary,
                                focusedBorderColor = Color.White,
                                backgroundColor = UltraColors.red,
                                borderColor = UltraColors.red,
                                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp),
                                focusRequester = primaryFocusRequester
                            ) {
                                UltraText(primaryLabel(state), fontSize = 16, color = Color.White, bold = true)
                            }
                        }
                        if (cancelEnabled) {
                            // This button calls onLater directly. It is composed only when
                            // cancelEnabled, so it needs no guard of its own.
                            TvFocusableBox(
                                onClick = onLater,
                                focusedBorderColor = Color.White,
                                backgroundColor = Color(0xFF23232B),
                                borderColor = Color(0xFF3A3A45),
                                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp)
                            ) {
                                UltraText("Agora não", fontSize = 16, bold = true)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ProgressBar(progress: Int) {
    // Progress is clamped before it is turned into a fraction. For example, 130 becomes 1.0 and -5
    // becomes 0.0, so the fill never overflows the track or gets a negative width.
    val safe = progress.coerceIn(0, 100) / 100f
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(10.dp)
            .background(Color(0xFF2A2A34), RoundedCornerShape(99.dp))
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(safe)
                .height(10.dp)
                .background(UltraColors.red, RoundedCornerShape(99.dp))
        )
    }
}

/**
 * The else branch covers Downloading, Installing and Idle. None of these ever shows the primary
 * button, because primaryEnabled is false for the first two and Idle returns early.
 */
private fun primaryLabel(state: AppUpdateUiState): String = when (state) {
    is AppUpdateUiState.Available -> "Atualizar agora"
    is AppUpdateUiState.PermissionRequired -> "Autorizar instalação"
    is AppUpdateUiState.ReadyToInstall -> "Instalar agora"
    is AppUpdateUiState.Error -> "Tentar novamente"
    else -> "Continuar"
}

/**
 * The size is divided by 1024×1024 and labelled MB. From 100 upward the value is truncated to a
 * whole number, so 157286400 bytes gives "150 MB"; below 100 it keeps one decimal, so 5767168
 * bytes gives "5.5 MB". Locale.US keeps the decimal point as a dot on every device locale.
 */
private fun formatSize(bytes: Long): String {
    if (bytes <= 0L) return ""
    val mb = bytes / (1024.0 * 1024.0)
    return if (mb >= 100.0) "${mb.toInt()} MB"
    else String.format(Locale.US, "%.1f MB", mb)
}
