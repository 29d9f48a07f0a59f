/*
 * Chooses what to show from a VaultSession's state and pending recovery code: the wrapped content,
 * or a screen to unlock, set a password, show the recovery code, or recover an account that can't
 * be read. VaultGate reads the session again on every recomposition and routes to one screen. Each
 * screen keeps its own input in remembered state. Work is handed to submit objects launched in a
 * coroutine scope, which get the MutableState holders so they can read and update them. The
 * session is shared by all the screens: they show and clear session.error and call its lock,
 * reload and unlock methods, and VaultPage gives every screen the same layout.
 */
package com.valbelio.paperbark.android.vault

import android.content.Intent
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.valbelio.paperbark.android.ui.components.PbCard
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbSwitchRow
import com.valbelio.paperbark.android.ui.components.PbTextButton
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gates access to the encrypted records behind the unlock flow, and shows the
 * pending recovery code once the session is unlocked.
 */
@Composable
fun VaultGate(
    session: VaultSession,
    bypass: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Read once, so that the lifecycle effect and the routing below both see the same value in
    // this composition.
    val pendingCode = session.pendingRecoveryCode
    // Re-lock when the app is left while a recovery code is still pending.
    if (pendingCode != null) {
        // Because this effect sits inside the if, it is added or removed whenever pendingCode
        // switches between null and non-null, so leaving the app only locks through here while a
        // code is pending.
        LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
            session.lock()
        }
    }
    // Keyed on bypass, so it runs again when the flag changes; when the flag is false it returns
    // at once, and when true it runs DebugUnlockTask on the IO dispatcher rather than the main
    // thread.
    LaunchedEffect(bypass) {
        if (!bypass) return@LaunchedEffect
        withContext(Dispatchers.IO) { DebugUnlockTask(session).run() }
    }

    when {
        // Branch order matters: an unlocked session with a pending code shows the code screen
        // instead of content, and any state not matched here, including a failed or locked one,
        // falls through to UnlockScreen.
        session.state == VaultState.Unlocked && pendingCode == null -> content()
        // The session's error becomes the code screen's problem text, and acknowledging the code
        // is the Continue action; once the session reports no pending code, the first branch shows
        // content.
        session.state == VaultState.Unlocked && pendingCode != null ->
            RecoveryCodeScreen(pendingCode, session.error, session::acknowledgeRecoveryCode)
        session.state == VaultState.NoPassword -> SetPasswordScreen(session)
        session.state == VaultState.Unavailable -> UnavailableVaultScreen(session)
        else -> UnlockScreen(session)
    }
}

@Composable
private fun UnavailableVaultScreen(session: VaultSession) {
    val context = LocalContext.current
    val shareError = remember { mutableStateOf<String?>(null) }
    // Looked up once when this screen enters composition and not on recomposition, so a backup
    // written while the screen is showing is not offered; with no backup the share button is left
    // out.
    val newestBackup = remember { Archives.newest(session.backupsDir) }
    VaultPage(
        title = "Your records need recovery",
        blurb = "The encryption account could not be read. Your existing files are unchanged. " +
            "Keep Paperbark installed while you recover the account or restore an encrypted " +
            "backup on another device.",
    ) {
        PbPrimaryButton(
            label = "Try reading the account again",
            onClick = session::reloadAccount,
        )
        newestBackup?.let { backup ->
            PbTextButton(
                text = "Share latest encrypted backup",
                onClick = {
                    try {
                        // The authority is the package name plus ".files". FileProvider throws if
                        // no provider is declared with that authority or the file lies outside its
                        // configured paths, and the catch below turns that into a message.
                        val uri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.files",
                            backup,
                        )
                        // The chooser wraps an ACTION_SEND of the zip. The read-grant flag lets
                        // the app the user picks open the content URI without access to the app's
                        // own files.
                        context.startActivity(
                            Intent
                                .createChooser(
                                    Intent(Intent.ACTION_SEND)
                                        .setType("application/zip")
                                        .putExtra(Intent.EXTRA_STREAM, uri)
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                    "Encrypted backup",
                                ),
                        )
                    } catch (_: Exception) {
                        // Any failure while building the URI or starting the chooser ends up here;
                        // the backup file itself is never altered by this handler.
                        shareError.value = "The backup could not be shared. Your files have been kept."
                    }
                },
            )
        }
        // Shown under the buttons in the warning colour whenever a share attempt has failed.
        shareError.value?.let { message ->
            Text(message, color = LocalPb.current.rust, style = PbFont.caption)
        }
    }
}

@Composable
private fun SetPasswordScreen(session: VaultSession) {
    val password = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    val understood = remember { mutableStateOf(false) }
    val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val pb = LocalPb.current

    // Length counts UTF-16 chars, so a 9-character password sets tooShort and keeps the button
    // disabled, and 10 characters clears it.
    val tooShort = password.value.length < 10
    // Any difference counts, so "abcdefghij" against "abcdefghiJ" is a mismatch, while two empty
    // fields are not, since tooShort already blocks them.
    val mismatch = password.value != confirmation.value

    VaultPage(
        title = "Set an encryption password",
        blurb = "This password encrypts every note on this phone. Nobody can reset it, " +
            "including us, so choose something you will not lose. A few unrelated words works well.",
    ) {
        PbCard {
            row {
                PbTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = "Password",
                    placeholder = "At least 10 characters",
                    capitalization = KeyboardCapitalization.None,
                    visualTransformation = PasswordVisualTransformation(),
                )
            }
            row {
                PbTextField(
                    value = confirmation.value,
                    onValueChange = { confirmation.value = it },
                    label = "Again",
                    placeholder = "Type it once more",
                    capitalization = KeyboardCapitalization.None,
                    visualTransformation = PasswordVisualTransformation(),
                )
            }
        }
        // A problem reported by the submit takes precedence over the live hints. Hints appear only
        // once a field has text, so for an empty form there is none, for password "abc" it asks
        // for more length, and for a 12-character password with confirmation "x" it reports the
        // mismatch.
        val hint = problem.value
            ?: when {
                password.value.isNotEmpty() && tooShort -> "A little longer: at least 10 characters."
                confirmation.value.isNotEmpty() && mismatch -> "Those two do not match."
                else -> null
            }
        hint?.let {
            Text(
                text = it,
                color = if (problem.value != null) pb.rust else pb.inkMuted,
                style = PbFont.caption,
            )
        }
        PbSwitchRow(
            title = "I understand that if I lose both my password and my recovery code, " +
                "nobody can recover my records, including Paperbark.",
            checked = understood.value,
            onCheckedChange = { understood.value = it },
        )
        // Enabled only with a long enough, matching password, the switch ticked and no submit
        // running. working is set and problem cleared before the launch so the button disables at
        // once and an old error disappears.
        PbPrimaryButton(
            label = if (working.value) "Encrypting" else "Set password",
            enabled = !tooShort && !mismatch && understood.value && !working.value,
            onClick = {
                working.value = true
                problem.value = null
                scope.launch { SetPasswordSubmit(session, password, problem, working).run() }
            },
        )
    }
}

@Composable
private fun RecoveryCodeScreen(code: String, problem: String?, onCommitted: () -> Unit) {
    // Held only while this screen is composed, so the box starts unticked each time the code
    // screen appears.
    val written = remember { mutableStateOf(false) }
    VaultPage(
        title = "Your recovery code",
        blurb = "This is the only other way into your records if you forget your password. " +
            "Write it down and keep it somewhere safe. It is kept encrypted until you confirm you have saved it. After that, it will not be shown again.",
    ) {
        PbCard {
            row {
                // Dash-separated groups are put four to a line, e.g. "a-b-c-d-e-f" shows as
                // "a-b-c-d" over "e-f"; a code with no dash stays on one line.
                Text(
                    text = laidOutForCopying(code),
                    color = LocalPb.current.ink,
                    style = PbFont.data,
                )
            }
        }
        PbSwitchRow(
            title = "I have written it down",
            checked = written.value,
            onCheckedChange = { written.value = it },
        )
        problem?.let { Text(it, color = LocalPb.current.rust, style = PbFont.caption) }
        // Continue stays disabled until the switch is ticked, so the code cannot be acknowledged
        // by a single tap.
        PbPrimaryButton(
            label = "Continue",
            enabled = written.value,
            onClick = onCommitted,
        )
    }
}

@Composable
private fun UnlockScreen(session: VaultSession) {
    val password = remember { mutableStateOf("") }
    val recoveryCode = remember { mutableStateOf("") }
    val useRecoveryCode = remember { mutableStateOf(false) }
    val working = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val pb = LocalPb.current

    // The composition's context must be a FragmentActivity, which BiometricPrompt needs; any other
    // context makes this cast throw.
    fun promptForBiometricKey() = promptForKey(context as FragmentActivity, session)

    // Keyed on Unit, so the fingerprint prompt opens by itself only once, when the unlock screen
    // enters composition with biometrics remembered.
    LaunchedEffect(Unit) {
        if (session.biometricsRemembered) promptForBiometricKey()
    }

    VaultPage(
        title = "Paperbark",
        blurb = if (useRecoveryCode.value) {
            "Type the recovery code you wrote down when you set your password."
        } else {
            "Your notes are encrypted on this phone. Your password opens them."
        },
    ) {
        if (useRecoveryCode.value) {
            PbCard {
                row {
                    PbTextField(
                        value = recoveryCode.value,
                        onValueChange = { recoveryCode.value = it },
                        label = "Recovery code",
                        placeholder = "The code you wrote down",
                        monospace = true,
                        capitalization = KeyboardCapitalization.None,
                    )
                }
            }
            // Enabled for any non-blank code, while the password button below only needs a
            // non-empty value, so a password of spaces is still submitted.
            PbPrimaryButton(
                label = if (working.value) "Opening" else "Open with the code",
                enabled = recoveryCode.value.isNotBlank() && !working.value,
                onClick = {
                    working.value = true
                    scope.launch { UnlockWithRecoveryCodeSubmit(session, recoveryCode, working).run() }
                },
            )
            // Clearing session.error stops the recovery mode's message from showing under the
            // password form; text typed in either field is kept because both are remembered.
            PbTextButton(
                text = "Use my password instead",
                onClick = {
                    useRecoveryCode.value = false
                    session.error = null
                },
            )
        } else {
            PbCard {
                row {
                    PbTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        label = "Password",
                        placeholder = "Your encryption password",
                        capitalization = KeyboardCapitalization.None,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
            }
            PbPrimaryButton(
                label = if (working.value) "Opening" else "Unlock",
                enabled = password.value.isNotEmpty() && !working.value,
                onClick = {
                    working.value = true
                    scope.launch { UnlockWithPasswordSubmit(session, password, working).run() }
                },
            )
            if (session.biometricsRemembered) {
                PbTextButton(text = "Use your fingerprint", onClick = ::promptForBiometricKey)
            }
            // Switching modes also clears session.error, so an old password failure is not shown
            // against the recovery code field.
            PbTextButton(
                text = "I have forgotten my password",
                onClick = {
                    useRecoveryCode.value = true
                    session.error = null
                },
            )
        }
        // Shown below whichever mode is active, because both modes report through the same session
        // error.
        session.error?.let { Text(it, color = pb.rust, style = PbFont.caption) }
    }
}

/** Unlock by fingerprint: releases the wrapped key through a biometric prompt. */
private fun promptForKey(activity: FragmentActivity, session: VaultSession) {
    // If decryptCipher yields null, the function returns before any prompt is shown, leaving the
    // user on the password form.
    val biometricKey = BiometricKey(activity)
    val cipher = biometricKey.decryptCipher() ?: return
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // A null crypto object or a failed unwrap ends the callback silently, so the
                // session stays locked with no error set.
                val authorised = result.cryptoObject?.cipher ?: return
                val key = biometricKey.unwrap(authorised) ?: return
                session.unlockWithKey(key)
                // The key bytes are zeroed as soon as unlockWithKey returns, so the session must
                // have used or copied them before then.
                key.fill(0)
            }
        },
    )
    // Passing the cipher as a CryptoObject means it becomes usable only after a successful
    // fingerprint. The negative button just closes the prompt, since no error callback is
    // overridden.
    prompt.authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("Open your client files")
            .setNegativeButtonText("Use password")
            .build(),
        BiometricPrompt.CryptoObject(cipher),
    )
}

@Composable
private fun VaultPage(title: String, blurb: String, content: @Composable () -> Unit) {
    val pb = LocalPb.current
    // background comes before systemBarsPadding so the sheet colour runs under the system bars,
    // and verticalScroll comes before padding so the padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pb.sheet)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Limits the text column to 560dp on wide screens, while the outer column still fills the
        // whole screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 560.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The icon is only decorative, so its null contentDescription keeps screen readers
            // from announcing it.
            Icon(
                imageVector = Icons.Outlined.Spa,
                contentDescription = null,
                modifier = Modifier.size(40.dp).padding(top = 8.dp),
                tint = pb.leaf,
            )
            Text(text = title, style = PbFont.display(30))
            Text(text = blurb, color = pb.inkMuted, style = PbFont.body)
            content()
        }
    }
}

/**
 * Lay a recovery code out for copying: its dash-separated groups are put four to a line.
 */
fun laidOutForCopying(code: String): String =
    code.split("-").chunked(4).joinToString("\n") { it.joinToString("-") }
