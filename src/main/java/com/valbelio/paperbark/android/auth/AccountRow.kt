/*
 * Renders the account section of a Compose screen by reading the signed-in user from AuthService
 * as lifecycle-aware state, then drawing either a signed-in summary or the sign-in entry points.
 * The Apple, Google and email sign-in paths all go through the local runSignIn helper. It clears
 * old messages, sets busy, launches the suspend call in the composition's scope, and maps the
 * SignInResult onto a settings update or the error line. Busy, error, info and the email-form
 * fields are remembered state local to this composable. AppleButton and GoogleButton are stateless
 * rows that only draw and forward clicks.
 */
package com.valbelio.paperbark.android.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valbelio.paperbark.android.core.AppConfig
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbTextButton
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import kotlinx.coroutines.launch

/**
 * Sign-in / identity panel. When signed in it shows the current user and a sign-out action;
 * otherwise it offers Sign in with Apple (when [AppConfig] enables it), Google and email.
 * A sign-in that doesn't succeed (e.g. [SignInResult.NotConfigured]) lands in an inline
 * status line, never a crash.
 */
@Composable
fun AccountRow() {
    val theme = LocalPb.current
    val context = LocalContext.current
    val store = LocalStore.current
    val scope = rememberCoroutineScope()

    // This value decides which branch renders below. A new emission from AuthService.currentUser
    // recomposes the row, so signing in or out swaps the two layouts without any local flag.
    val currentUser by AuthService.currentUser.collectAsStateWithLifecycle()
    // Every sign-in button is disabled while this is true. It is cleared only at the end of the
    // coroutine started by runSignIn.
    var busy by remember { mutableStateOf(false) }
    // Error and info are separate lines, so both can show at once.
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }

    // The form's fields live here rather than inside AnimatedVisibility, so typed email and
    // password survive hiding and reshowing the form.
    var showEmailForm by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isSignUp by remember { mutableStateOf(false) }

    // Messages are reset before launching so a stale error from an earlier attempt never sits next
    // to a new result. The block is the provider-specific suspend call, and its result is
    // interpreted here in one place.
    fun runSignIn(block: suspend () -> SignInResult) {
        busy = true; error = null; info = null
        scope.launch {
            // The when covers each SignInResult kind shown. Cancelled deliberately shows nothing,
            // since the user backed out.
            when (val result = block()) {
                is SignInResult.Success -> {
                    // Fill blank practitioner fields from the signed-in identity —
                    // never overwrite something the user already set.
                    store.updateSettings {
                        // ifBlank treats empty or whitespace-only settings as unset. For example,
                        // a stored name of "" with displayName null becomes "" through orEmpty,
                        // not null, while any non-blank stored name is kept unchanged.
                        it.copy(
                            practitionerName = it.practitionerName.ifBlank { result.user.displayName.orEmpty() },
                            practitionerEmail = it.practitionerEmail.ifBlank { result.user.email.orEmpty() },
                        )
                    }
                }
                is SignInResult.Cancelled -> Unit
                is SignInResult.NotConfigured ->
                    error = "This sign-in method isn't enabled for this build yet."
                is SignInResult.Failed -> error = result.message
            }
            // This runs after whichever branch matched, so all four result kinds re-enable the
            // buttons.
            busy = false
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Copying the delegated property into a local val lets the null check smart-cast user for
        // the rest of the branch.
        val user = currentUser
        if (user != null) {
            // Signed in: who's here + a way out.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // This is a substring match on the provider string, so any provider containing
                // "apple" gets the Apple logo in ink. All other providers get the person icon in
                // leaf.
                if (user.provider.contains("apple")) {
                    Icon(painterResource(R.drawable.ic_apple_logo), contentDescription = null, modifier = Modifier.size(22.dp), tint = theme.ink)
                } else {
                    Icon(Icons.Outlined.Person, contentDescription = null, modifier = Modifier.size(22.dp), tint = theme.leaf)
                }
                Column(Modifier.weight(1f)) {
                    // The title falls back in order: displayName if it is non-blank, else email,
                    // else "Signed in". For example, a displayName of "  " with an email present
                    // shows the email as the title.
                    Text(user.displayName?.takeIf { it.isNotBlank() } ?: user.email ?: "Signed in", style = PbFont.title, color = theme.ink)
                    // The caption appears only when the title came from displayName and an email
                    // exists, so the email is never printed twice.
                    if (!user.displayName.isNullOrBlank() && user.email != null) {
                        Text(user.email, style = PbFont.caption, color = theme.inkMuted)
                    }
                }
                // Signing out clears error but not info, so a password-reset notice can remain
                // visible.
                PbTextButton("Sign out", destructive = true, onClick = { AuthService.signOut(); error = null })
            }
        } else {
            // The Apple option depends on the build's AppConfig flag, while the Google option is
            // always offered when signed out.
            if (AppConfig.current.appleSignIn) {
                AppleButton(enabled = !busy) { runSignIn { context.signInWithAppleFromRow() } }
            }
            GoogleButton(enabled = !busy) { runSignIn { context.signInWithGoogleFromRow() } }
            PbTextButton(
                "Continue with email", modifier = Modifier.fillMaxWidth(), enabled = !busy, icon = Icons.Outlined.Email,
                onClick = { showEmailForm = !showEmailForm },
            )
            // This only animates the form in and out. Its inputs keep their values either way.
            AnimatedVisibility(visible = showEmailForm) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    PbTextField(
                        value = email, onValueChange = { email = it },
                        label = "Email", placeholder = "you@example.com",
                        keyboardType = KeyboardType.Email, capitalization = KeyboardCapitalization.None,
                    )
                    PbTextField(
                        value = password, onValueChange = { password = it },
                        label = "Password", placeholder = if (isSignUp) "At least 6 characters" else "",
                        keyboardType = KeyboardType.Password, capitalization = KeyboardCapitalization.None,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    PbPrimaryButton(
                        if (isSignUp) "Create account" else "Sign in",
                        enabled = !busy,
                        onClick = {
                            runSignIn {
                                // The two calls differ only in the create flag, chosen by the
                                // current mode.
                                if (isSignUp) AuthService.signInWithEmail(email, password, create = true)
                                else AuthService.signInWithEmail(email, password, create = false)
                            }
                        },
                    )
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                        PbTextButton(
                            if (isSignUp) "I have an account" else "Create an account",
                            onClick = { isSignUp = !isSignUp; error = null },
                        )
                        // The reset link exists only in sign-in mode. It sends whatever the email
                        // field currently holds and reports back through onInfo or onError, which
                        // set the matching message line.
                        if (!isSignUp) {
                            PbTextButton("Forgot password", onClick = {
                                scope.launch { sendPasswordReset(email, onInfo = { info = it }, onError = { error = it }) }
                            })
                        }
                    }
                }
            }
        }

        // The error line uses the rust color and the info line uses muted ink, so the two kinds of
        // message read differently.
        error?.let { Text(it, style = PbFont.caption, color = theme.rust) }
        info?.let { Text(it, style = PbFont.caption, color = theme.inkMuted) }
    }
}

// ── brand-specific sign-in buttons

@Composable
private fun AppleButton(enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(6.dp)
    // Clip comes before background and clickable, so both the fill and the press ripple follow the
    // rounded corners. When disabled, the fill switches to a lighter dark tone and clicks are
    // ignored.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(shape)
            .background(if (enabled) Color.Black else Color(0xFF333333))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Icon(painterResource(R.drawable.ic_apple_logo), contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
        Text("Sign in with Apple", modifier = Modifier.padding(start = 8.dp), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun GoogleButton(enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(4.dp)
    // The border reuses the clip shape so its outline follows the same corners. The fill stays
    // white when disabled, and only the label color dims to signal that state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(shape)
            .background(Color.White)
            .border(1.dp, Color(0xFF747775), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // Color.Unspecified leaves the drawable's own multicolor artwork untinted.
        Icon(painterResource(R.drawable.ic_google_g), contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.Unspecified)
        Text("Sign in with Google", modifier = Modifier.padding(start = 12.dp), color = if (enabled) Color(0xFF1F1F1F) else Color(0x611F1F1F), fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
