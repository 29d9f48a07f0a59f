/*
 * Decides whether to show the app's content or a one-time welcome screen, based on a boolean kept
 * in private shared preferences. OnboardingGate reads that flag into Compose state. Welcome
 * collects optional practitioner and practice names and saves them through the store's settings
 * update in a coroutine. Only when that save returns does it call back into the gate, which stores
 * the flag and flips the state so the content replaces the welcome screen. A failed save leaves
 * the flag unset and shows an error, so the welcome screen stays until a save succeeds.
 */
package com.valbelio.paperbark.android.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.ui.components.PbCard
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** First-launch gate. A stored flag decides whether the app shell shows at all;
 *  until it is set, the welcome screen is shown instead. */
@Composable
fun OnboardingGate(
    bypass: Boolean = false,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // The preferences handle is keyed on the context, so it is fetched again only if the context
    // changes.
    val prefs = remember(context) { context.getSharedPreferences("paperbark.onboarding", Context.MODE_PRIVATE) }
    // The flag is read from preferences once and then changed only through finish. When bypass is
    // true the content shows without reading or writing the flag.
    val onboarded = remember { mutableStateOf(prefs.getBoolean("onboarded", false)) }
    if (bypass || onboarded.value) {
        content()
    } else {
        // Remembered per prefs, so recompositions pass the same lambda to Welcome. apply() writes
        // to disk in the background, while the state is set at once, so the switch to the content
        // does not wait for the disk write.
        val finish = remember(prefs) {
            {
                prefs.edit().putBoolean("onboarded", true).apply()
                onboarded.value = true
            }
        }
        Welcome(onDone = finish)
    }
}

@Composable
private fun Welcome(onDone: () -> Unit) {
    val store = LocalStore.current
    val pb = LocalPb.current
    val scope = rememberCoroutineScope()
    // Both fields start from the settings as they are when the screen first composes. Settings
    // that change later while the screen is open do not refresh them.
    val name = remember { mutableStateOf(store.settings.value.practitionerName) }
    val practice = remember { mutableStateOf(store.settings.value.practiceName) }
    val saving = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }

    Box(
        Modifier
            .fillMaxSize()
            .background(pb.sheet)
            .systemBarsPadding()
            .imePadding()
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Text("Ready to start", style = PbFont.display(30), color = pb.ink)
            Text(
                "Keep client records, make your own forms and mark body charts. No online account needed.",
                style = PbFont.body, color = pb.inkMuted
            )
            // The fields are disabled while saving, so the values being written cannot be edited
            // in the middle of the write.
            PbCard {
                row {
                    PbTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        label = "Your name (optional)",
                        enabled = !saving.value,
                        capitalization = KeyboardCapitalization.Words
                    )
                }
                row {
                    PbTextField(
                        value = practice.value,
                        onValueChange = { practice.value = it },
                        label = "Practice (optional)",
                        enabled = !saving.value,
                        capitalization = KeyboardCapitalization.Words
                    )
                }
            }
            Text(
                "These details appear on exports. You can change them, the appearance and fingerprint unlock in Settings.",
                style = PbFont.caption, color = pb.inkMuted
            )
            Text(
                "Back up in Settings and keep a copy outside this phone. Deleting the app removes its records.",
                style = PbFont.body, color = pb.inkMuted
            )
            // The error text appears only after a failed save and is cleared when the next attempt
            // starts.
            message.value?.let { text ->
                Text(text, style = PbFont.body, color = pb.rust)
            }
            // saving is set to true before the coroutine launches and the button is disabled while
            // it is true, so repeated taps do not start parallel writes.
            PbPrimaryButton(
                label = if (saving.value) "Saving…" else "Start using Paperbark",
                onClick = {
                    saving.value = true
                    message.value = null
                    scope.launch {
                        try {
                            // Both values are trimmed, so "  ab  " is saved as "ab" and input made
                            // only of spaces is saved as an empty string.
                            store.updateSettings {
                                it.copy(
                                    practitionerName = name.value.trim(),
                                    practiceName = practice.value.trim()
                                )
                            }
                            // Reached only if updateSettings returns without throwing, so the gate
                            // unlocks only after the names are saved.
                            onDone()
                        } catch (error: CancellationException) {
                            // Cancellation is passed on unchanged.
                            throw error
                        } catch (error: Exception) {
                            // A storage failure must not unlock an unsaved identity.
                            message.value = "Setup could not be saved. Try again."
                        } finally {
                            // Runs on every path, so after a failure the fields and button become
                            // usable again for a retry.
                            saving.value = false
                        }
                    }
                },
                enabled = !saving.value
            )
        }
    }
}
