/*
 * Shows a Compose screen that copies a user-picked document into memory, decrypts it with either a
 * typed password or a recovery code through ArchiveRestore, and writes the result into the
 * LocalStore. The picker fills archive, and the Restore button only becomes active once an archive
 * is set, the matching secret is entered and no restore is running. Pressing it launches a
 * coroutine that reads the file on the IO dispatcher, decrypts on the Default dispatcher and then
 * calls into. The coroutine sets either finished or failure. A non-null finished swaps the whole
 * form for a summary of counts.
 */
package com.valbelio.paperbark.android.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.navigation.NavHostController
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.ui.components.PbForm
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbRowLabel
import com.valbelio.paperbark.android.ui.components.PbScaffold
import com.valbelio.paperbark.android.ui.components.PbSection
import com.valbelio.paperbark.android.ui.components.PbTextButton
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.android.ui.components.PbTopBar
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.archive.ArchiveRestore
import com.valbelio.paperbark.archive.RestoreResult
import com.valbelio.paperbark.crypto.AndroidCrypto
import com.valbelio.paperbark.diagnostics.Diagnostics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Restores an encrypted archive into the store, opened with either the
 * password or the recovery code, and shows what was restored.
 */
@Composable
fun RestoreArchiveScreen(nav: NavHostController) {
    val store = LocalStore.current
    val context = LocalContext.current
    val pb = LocalPb.current
    val scope = rememberCoroutineScope()

    // Stays null until the picker returns. OpenDocument hands back null when the user cancels,
    // which clears any earlier choice.
    var archive by remember { mutableStateOf<Uri?>(null) }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Decides both which field is shown and which read method decrypts. Password and code are kept
    // in separate states, so switching modes keeps what was typed in each.
    var usingCode by remember { mutableStateOf(false) }
    // Disables the button while a restore runs, so a second tap cannot start a parallel restore.
    var busy by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    // Once set, the screen shows the summary. Nothing on this screen sets it back to null.
    var finished by remember { mutableStateOf<RestoreResult?>(null) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { archive = it }

    /* Open the file picker straight away while no archive is chosen yet. */
    LaunchedEffect(Unit) {
        if (archive == null) picker.launch(arrayOf("application/zip", "*/*"))
    }

    PbScaffold(
        topBar = {
            PbTopBar(
                title = "Restore",
                onBack = { nav.popBackStack() },
            )
        },
    ) { pad ->
        PbForm(Modifier.padding(pad)) {
            if (finished != null) {
                // Copied into a local because a delegated state property cannot be smart-cast
                // after the null check.
                val result = finished!!

                PbSection(
                    title = "Restored",
                    footer = "Anything already on this phone was left exactly as it was.",
                ) {
                    row { PbRowLabel(label = "Clients", value = result.clients.toString()) }
                    row { PbRowLabel(label = "Records", value = result.records.toString()) }
                    row { PbRowLabel(label = "Charts", value = result.templates.toString()) }
                    // The "Already here" row appears only when at least one item was skipped.
                    if (result.skipped > 0) {
                        row { PbRowLabel(label = "Already here", value = result.skipped.toString()) }
                    }
                }

                PbPrimaryButton(label = "Done", onClick = { nav.popBackStack() })
                // Ends the form lambda early so the inputs and buttons below are not drawn under
                // the summary.
                return@PbForm
            }

            // Keeps only the text after the last slash, so a segment "Download/backup.zip" shows
            // "backup.zip". A segment with no slash is shown whole, and no archive shows the
            // prompt.
            val fileName = archive?.lastPathSegment?.substringAfterLast('/') ?: "Choose an archive"

            PbSection(
                title = fileName,
                footer = "The archive is encrypted with the password you set when you first used Paperbark. " +
                    "If that is gone, the recovery code you wrote down opens it instead.",
            ) {
                row {
                    if (usingCode) {
                        PbTextField(
                            value = code,
                            onValueChange = { code = it },
                            label = "Recovery code",
                            placeholder = "The code you wrote down",
                            multiline = true,
                            capitalization = KeyboardCapitalization.None,
                        )
                    } else {
                        PbTextField(
                            value = password,
                            onValueChange = { password = it },
                            label = "Password",
                            placeholder = "Your encryption password",
                            capitalization = KeyboardCapitalization.None,
                            visualTransformation = PasswordVisualTransformation(),
                        )
                    }
                }
            }

            PbTextButton(
                text = if (usingCode) "Use my password instead" else "I have forgotten my password",
                onClick = { usingCode = !usingCode; failure = null },
            )

            // Offered only when no archive is set, for example after the automatic picker was
            // cancelled.
            if (archive == null) {
                PbTextButton(text = "Choose a different file", onClick = { picker.launch(arrayOf("application/zip", "*/*")) })
            }

            if (failure != null) {
                Text(
                    text = failure!!,
                    style = PbFont.caption,
                    color = pb.rust,
                )
            }

            // The code must contain a non-whitespace character, matching the trim before
            // decrypting. A password counts as soon as it has any character, spaces included.
            val enteredSecret = if (usingCode) code.isNotBlank() else password.isNotEmpty()
            PbPrimaryButton(
                label = if (busy) "Opening the archive" else "Restore",
                enabled = archive != null && enteredSecret && !busy,
                onClick = {
                    busy = true
                    failure = null
                    scope.launch {
                        // Opened before any work and closed with "ok" or "error" depending on the
                        // outcome.
                        val span = Diagnostics.begin("backup_restore")
                        runCatching {
                            val bytes = withContext(Dispatchers.IO) {
                                // A null stream from the resolver throws at the !!, which
                                // runCatching reports as a failure. The whole file is read into
                                // one byte array.
                                context.contentResolver.openInputStream(archive!!)!!.use { it.readBytes() }
                            }
                            /* Decrypting runs off the main thread. */
                            val restorer = ArchiveRestore(AndroidCrypto())
                            val decrypted = withContext(Dispatchers.Default) {
                                // The recovery code is trimmed of surrounding whitespace. The
                                // password is passed exactly as typed.
                                if (usingCode) restorer.readWithRecoveryCode(bytes, code.trim())
                                else restorer.read(bytes, password)
                            }
                            // Runs back on the scope's dispatcher after decryption. Its return
                            // value becomes finished on success.
                            restorer.into(store, decrypted)
                        }.onSuccess {
                            span.finish("ok")
                            finished = it
                        }.onFailure {
                            // runCatching also catches cancellation, so it is rethrown to let the
                            // coroutine end when the screen's scope is cancelled.
                            if (it is CancellationException) throw it
                            span.finish("error")
                            // The exception's own message is preferred. Only a null or blank
                            // message falls back to the text for the current mode.
                            failure = when {
                                !it.message.isNullOrBlank() -> it.message!!
                                usingCode -> "That code does not open this archive."
                                else -> "That password does not open this archive."
                            }
                        }
                        // Reached after both success and ordinary failure, which re-enables the
                        // button.
                        busy = false
                    }
                },
            )
        }
    }
}
