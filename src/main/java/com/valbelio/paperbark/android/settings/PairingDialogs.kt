/*
 * Renders the LAN pairing flow as modal dialogs chosen by the sync service's current prompt.
 * PairingDialogs reads the prompt and maps each variant to one dialog: showing a code this phone
 * drew, typing a code shown on the other device, allowing or refusing a joining device, or waiting
 * for the other side. All four dialogs pass dismissible = false, so the user leaves them only
 * through their buttons, which call cancelPairing, enterCode, allow or deny on the service. Code
 * lays out the drawn code for reading across a room.
 */
package com.valbelio.paperbark.android.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.valbelio.paperbark.android.core.LocalLanSync
import com.valbelio.paperbark.android.core.observe
import com.valbelio.paperbark.android.ui.components.PbDialog
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbSecondaryButton
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.lan.LanSyncService
import com.valbelio.paperbark.lan.PairingPrompt

/**
 * Shows a dialog for whichever pairing prompt the LAN sync service
 * currently holds; shows nothing when there is no service or no prompt.
 */
@Composable
fun PairingDialogs() {
    // With no service in the composition local, the function returns before reading any prompt or
    // theme, so no dialog is ever shown.
    val sync = LocalLanSync.current ?: return
    // Theme values; only the Allow dialog's platform caption uses them here, for its muted ink
    // colour.
    val pb = LocalPb.current
    // The when subject binds the prompt once, so each branch can read that variant's fields, such
    // as deviceName, code, wrong or onAccount, without casts.
    when (val prompt = sync.prompt.observe().value) {
        // No prompt means no pairing step is pending, so nothing is composed.
        null -> {}

        // This phone drew the code.
        is PairingPrompt.ShowCode -> PbDialog(
            title = "Enter this code on ${prompt.deviceName}",
            body =
                "This phone drew the code and nothing sends it. Type it on " +
                "${prompt.deviceName} and the records start moving.",
            onDismiss = sync::cancelPairing,
            dismissible = false,
            content = { Code(prompt.code) },
            actions = {
                PbSecondaryButton("Cancel", onClick = sync::cancelPairing)
            },
        )

        is PairingPrompt.EnterCode -> {
            // Starts empty again whenever a new prompt arrives.
            val code = remember(prompt) { mutableStateOf("") }
            // Each keystroke is cut to its digits and then to at most six, so pasting
            // "12a-3456789" leaves "123456". Join is enabled only at exactly six digits. After
            // submitting, the field is cleared by hand, so if the service answers with a
            // wrong-code prompt the user retypes from empty.
            PbDialog(
                title = "Type the code from ${prompt.deviceName}",
                body =
                    if (prompt.wrong) "That code didn't match. Read it again from ${prompt.deviceName}."
                    else "It is showing six digits.",
                onDismiss = sync::cancelPairing,
                dismissible = false,
                content = {
                    PbTextField(
                        value = code.value,
                        onValueChange = {
                            code.value = it.filter(Char::isDigit).take(6)
                        },
                        placeholder = "6 digits",
                        keyboardType = KeyboardType.Number,
                        capitalization = KeyboardCapitalization.None,
                    )
                },
                actions = {
                    PbPrimaryButton(
                        "Join",
                        enabled = code.value.length == 6,
                        onClick = {
                            sync.enterCode(code.value)
                            code.value = ""
                        },
                    )
                    PbSecondaryButton("Cancel", onClick = sync::cancelPairing)
                },
            )
        }

        is PairingPrompt.Allow -> PbDialog(
            title = "${prompt.deviceName} wants to join",
            body =
                if (prompt.onAccount)
                    "It is on your account and on this network. Allow it and " +
                    "this phone will show a code to type on it."
                else
                    "Paperbark could not check your account for this device. " +
                    "Only allow it if it is in your hands and you started " +
                    "pairing there.",
            onDismiss = sync::deny,
            dismissible = false,
            content = {
                Text(
                    prompt.platform.ifBlank { "Another device" },
                    color = pb.inkMuted,
                    style = PbFont.caption,
                )
            },
            actions = {
                PbPrimaryButton("Allow", onClick = sync::allow)
                PbSecondaryButton("Don't allow", onClick = sync::deny)
            },
        )

        is PairingPrompt.Waiting -> PbDialog(
            title = "Waiting for ${prompt.deviceName}",
            body =
                "Tap Allow on ${prompt.deviceName}, then type the code it shows here.",
            onDismiss = sync::cancelPairing,
            dismissible = false,
            actions = {
                PbSecondaryButton("Cancel", onClick = sync::cancelPairing)
            },
        )
    }
}

/**
 * Splits the code into groups of three joined by single spaces, so "482913" shows as "482 913". A
 * seven-character code would show as "123 456 7". Monospace and extra letter spacing keep the
 * digits evenly spaced, and the text colour comes from the theme's ink.
 */
@Composable
private fun Code(code: String) {
    // Read here so the code text uses the current theme's ink colour.
    val pb = LocalPb.current
    // Three digits, a space, three digits.
    Text(
        code.chunked(3).joinToString(" "),
        color = pb.ink,
        style = PbFont.display(36).copy(
            color = Color.Unspecified,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 6.sp,
        ),
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
}
