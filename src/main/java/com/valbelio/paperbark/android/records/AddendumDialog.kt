/*
 * Collects the reason for an addendum to a signed ClientRecord inside a PbDialog and hands the
 * trimmed text to onConfirm. Cancelling or dismissing calls onDismiss instead, and the typed
 * reason lives only in this composable's state.
 */
package com.valbelio.paperbark.android.records

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.valbelio.paperbark.android.core.Fmt
import com.valbelio.paperbark.android.ui.components.PbDialog
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbSecondaryButton
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.domain.ClientRecord

// Asks for the reason behind an addendum to a signed record; the original record is left untouched.
@Composable
fun AddendumDialog(
    original: ClientRecord,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Holds the raw, untrimmed text so the field shows exactly what was typed. It survives
    // recomposition but starts empty again if the dialog leaves composition.
    var reason by remember { mutableStateOf("") }
    // Recomputed on every recomposition, e.g. "  right hip " becomes "right hip", while "   "
    // becomes empty.
    val reasonValue = reason.trim()

    // The body names the original record by its formatted date so the user can tell which record
    // is being corrected.
    PbDialog(
        title = "Write an addendum",
        body = "The record from ${Fmt.date(original.date)} stays exactly as you signed it. This " +
            "addendum sits alongside it, carrying the same answers for you to change.",
        onDismiss = onDismiss,
    ) {
        PbTextField(
            value = reason,
            onValueChange = { reason = it },
            label = "Why the correction",
            placeholder = "e.g. It was the right hip, not the left",
            multiline = false,
        )

        // Enabled only once a non-blank reason has been given; the trimmed reason is written.
        PbPrimaryButton(
            label = "Start the addendum",
            enabled = reasonValue.isNotEmpty(),
            onClick = { onConfirm(reasonValue) },
        )
        // Cancel leads to the same onDismiss as dismissing the dialog itself, and onConfirm is
        // never called.
        PbSecondaryButton(
            label = "Cancel",
            onClick = { onDismiss() },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
