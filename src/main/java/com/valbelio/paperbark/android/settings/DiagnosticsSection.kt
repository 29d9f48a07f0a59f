/*
 * Shows the diagnostics opt-in switch and keeps it in step with the stored preference. Each toggle
 * writes through DiagnosticsPreference.setEnabled. A false return sets saveFailed, which shows a
 * retry row that rewrites lastChoice. Another row opens the privacy page.
 */
package com.valbelio.paperbark.android.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.valbelio.paperbark.android.core.DiagnosticsPreference
import com.valbelio.paperbark.android.ui.components.PbSwitchRow
import com.valbelio.paperbark.android.ui.components.buttonRow
import com.valbelio.paperbark.android.ui.components.PbSection

/** Diagnostics opt-in. A preference write that cannot complete surfaces as a
 *  retry rather than pretending the choice saved. */
@Composable
internal fun DiagnosticsSection() {
    val context = LocalContext.current
    // The preference is read only on first composition, because remember keeps the value across
    // recompositions.
    var on by remember { mutableStateOf(DiagnosticsPreference.enabled(context)) }
    var saveFailed by remember { mutableStateOf(false) }
    // Holds the most recent requested value even when on still shows the old one, so a retry
    // writes the request and not the displayed state.
    var lastChoice by remember { mutableStateOf(on) }
    PbSection(
        title = "Help improve Paperbark",
        footer = "Optional. Sends feature counts, timing ranges and error categories. Never client data, names, identifiers or error text. Turning off clears unsent reports.",
    ) {
        row {
            PbSwitchRow("Share usage & diagnostics", on) { checked ->
                lastChoice = checked
                val saved = DiagnosticsPreference.setEnabled(context, checked)
                saveFailed = !saved
                // Turning off always shows off, even if the write failed. Turning on moves the
                // switch only after a successful write, so a failed attempt leaves it off.
                if (saved || !checked) on = checked // a failed save only keeps the switch on if turning on
            }
        }
        if (saveFailed) buttonRow("Choice not saved. Tap to retry.") {
            val retried = DiagnosticsPreference.setEnabled(context, lastChoice)
            saveFailed = !retried
            if (retried) on = lastChoice
        }
        buttonRow("What is sent?") {
            // If no app can open the link, the exception is swallowed and the tap does nothing.
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy#diagnostics")),
                )
            }
        }
    }
}
