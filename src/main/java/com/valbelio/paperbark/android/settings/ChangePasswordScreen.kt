/*
 * Lets the user set a new vault encryption password through a form with two masked fields. The
 * typed values live in local Compose state, and the button is enabled only when the first value
 * has at least 10 characters and both values match. On tap, the vault session changes the password
 * on a background dispatcher inside a coroutine scoped to this composition. The screen then either
 * pops back or shows an error line and clears the working flag.
 */
package com.valbelio.paperbark.android.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.navigation.NavHostController
import com.valbelio.paperbark.android.ui.components.PbForm
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbScaffold
import com.valbelio.paperbark.android.ui.components.PbSection
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.android.ui.components.PbTopBar
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.android.vault.LocalVaultSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Change the encryption password.
 */
@Composable
fun ChangePasswordScreen(nav: NavHostController) {
    val session = LocalVaultSession.current
    val pb = LocalPb.current
    val scope = rememberCoroutineScope()

    var password by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    // While true, the button stays disabled, so repeated taps cannot start overlapping password
    // changes.
    var working by remember { mutableStateOf(false) }
    // Null means no error line is shown, and each new attempt clears it before starting.
    var problem by remember { mutableStateOf<String?>(null) }

    // Counts UTF-16 characters, so a 9-character entry keeps the button disabled. Two empty fields
    // match each other, but this check still blocks them.
    val short = password.length < 10
    // This is an exact string comparison, so a trailing space in only one field counts as a
    // mismatch.
    val mismatch = password != again

    PbScaffold(topBar = {
        PbTopBar(title = "Encryption password", onBack = { nav.popBackStack() })
    }) { pad ->
        PbForm(Modifier.padding(pad)) {
            PbSection(
                title = "New password",
                footer = "Your recovery code does not change. " +
                    "Nobody can reset this password for you.",
            ) {
                row {
                    PbTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = "Password",
                        placeholder = "At least 10 characters",
                        capitalization = KeyboardCapitalization.None,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
                row {
                    PbTextField(
                        value = again,
                        onValueChange = { again = it },
                        label = "Again",
                        placeholder = "Type it once more",
                        capitalization = KeyboardCapitalization.None,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
            }

            problem?.let {
                Text(text = it, style = PbFont.caption, color = pb.rust)
            }

            PbPrimaryButton(
                label = if (working) "Working" else "Change password",
                enabled = !short && !mismatch && !working,
                onClick = {
                    working = true
                    problem = null
                    scope.launch {
                        // Any exception thrown by the change becomes a failed result here, so
                        // every failure shows the same message.
                        val ok = runCatching {
                            // The change runs off the main thread, and execution resumes in the
                            // scope's context before the state updates below.
                            withContext(Dispatchers.Default) {
                                session.changePassword(password)
                            }
                        }.isSuccess
                        if (ok) {
                            nav.popBackStack()
                        } else {
                            problem = "That did not work. Try once more."
                        }
                        // Runs after both branches, so a failed attempt leaves the button usable
                        // for a retry.
                        working = false
                    }
                },
            )
        }
    }
}
