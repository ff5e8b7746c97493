/*
 * Shows a full-screen modal PIN pad that collects up to four digits from an on-screen keypad and
 * checks them with the AdultAccessManager. Every key press goes through press, which edits the pin
 * state, dismisses the dialog, or calls submit. submit asks manager.verifyAndUnlock and then
 * either calls onUnlocked or sets error and clears the entry. The pin and error state drive the
 * dot indicator and the error line on each recomposition. Focus starts on the "1" key through a
 * shared FocusRequester that is requested after the first frame.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.ui.theme.UltraColors

@Composable
fun AdultPinDialog(
    manager: AdultAccessManager,
    onDismiss: () -> Unit,
    onUnlocked: () -> Unit,
) {
    // Holds only digit labels from the keypad and never exceeds four characters, since press
    // appends only while the length is below 4.
    var pin by remember { mutableStateOf("") }
    // Once set by a failed check, this stays true until the next digit or backspace, so the red
    // state persists while the user starts over.
    var error by remember { mutableStateOf(false) }
    // Attached only to the "1" key below, so D-pad navigation begins on that key.
    val entryRequester = remember { FocusRequester() }

    // Keyed on Unit, so this runs once each time the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Wait one frame so the keypad is laid out before requesting focus.
        withFrameNanos { }
        entryRequester.requestFocus()
    }

    fun submit() {
        // On false the entry is wiped, so the next attempt starts from an empty pin rather than
        // editing the rejected one.
        if (manager.verifyAndUnlock(pin)) {
            error = false
            onUnlocked()
        } else {
            error = true
            pin = ""
        }
    }

    fun press(key: String) {
        // "VOLTAR" is a backspace, or closes the dialog when nothing is typed. "OK" submits only a
        // full four-digit pin and is ignored otherwise. Any other label is treated as a digit. For
        // example, with pin "1", one VOLTAR gives "" and a second calls onDismiss.
        when (key) {
            "VOLTAR" -> {
                if (pin.isNotEmpty()) {
                    pin = pin.dropLast(1)
                    error = false
                } else {
                    onDismiss()
                }
            }
            "OK" -> if (pin.length == 4) submit()
            else -> if (pin.length < 4) {
                pin += key
                error = false
            }
        }
    }

    // Outside clicks are ignored, while a platform dismiss request such as Back still reaches
    // onDismiss. Turning off the default width lets the Box below fill the whole window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        // Translucent black scrim over the window, with the card centred on it.
        Box(
            Modifier.fillMaxSize().background(Color(0xD9000000)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .width(360.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFF111117))
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                UltraText(
                    "CONTEÚDO PROTEGIDO",
                    size = 20,
                    bold = true,
                )
                Spacer(Modifier.height(7.dp))
                UltraText(
                    "Digite o PIN de 4 dígitos",
                    size = 12,
                    color = UltraColors.muted,
                )
                Spacer(Modifier.height(16.dp))

                // One symbol per slot, filled for each typed digit, so pin "12" gives "● ● ○ ○".
                // The empty branch yields the same string the loop would give for length 0.
                val dots = if (pin.isEmpty()) {
                    "○ ○ ○ ○"
                } else {
                    (0 until 4).joinToString(" ") { if (it < pin.length) "●" else "○" }
                }
                // Red while error is set; because a failed submit clears pin, the red state shows
                // four hollow dots.
                UltraText(
                    dots,
                    size = 25,
                    color = if (error) UltraColors.red else Color.White,
                    bold = true,
                )

                if (error) {
                    Spacer(Modifier.height(6.dp))
                    UltraText(
                        "PIN incorreto",
                        size = 11,
                        color = UltraColors.red,
                    )
                }

                Spacer(Modifier.height(18.dp))
                // The labels double as the values press receives, so renaming "VOLTAR" or "OK"
                // here must be matched in the when inside press.
                val rows = listOf(
                    listOf("1", "2", "3"),
                    listOf("4", "5", "6"),
                    listOf("7", "8", "9"),
                    listOf("VOLTAR", "0", "OK"),
                )
                for (row in rows) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (key in row) {
                            // Each key calls press with its own label. Only the "1" key gets the
                            // focus requester, and only OK gets a red focus border.
                            TvFocusableBox(
                                onClick = { press(key) },
                                modifier = Modifier.width(92.dp).height(48.dp),
                                corner = 10.dp,
                                backgroundColor = Color.White,
                                focusBorderColor = if (key == "OK") UltraColors.red else Color(0xFF1B1B23),
                                focusRequester = if (key == "1") entryRequester else null,
                            ) { _ ->
                                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    UltraText(
                                        key,
                                        size = if (key == "VOLTAR") 9 else 15,
                                        bold = true,
                                    )
                                }
                            }
                        }
                    }
                    // Follows every row, including the last, so it also adds space below the
                    // keypad.
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}
