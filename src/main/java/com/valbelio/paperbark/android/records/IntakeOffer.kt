package com.valbelio.paperbark.android.records

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.valbelio.paperbark.android.ui.components.PbDialog
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbSecondaryButton
import com.valbelio.paperbark.domain.Client

// Offers to fill in the client's intake now. "Fill in now" dismisses and then starts filling in;
// "Not now" only dismisses.
@Composable
fun IntakeOffer(
    client: Client,
    onDismiss: () -> Unit,
    fillNow: () -> Unit,
) {
    PbDialog(
        title = "Intake for ${client.firstName}",
        body = "Fill in their history together on this device.",
        onDismiss = onDismiss,
    ) {
        // onDismiss always runs before fillNow, so the offer is closed first; fillNow is never
        // reached without dismissal.
        PbPrimaryButton(
            label = "Fill in now",
            onClick = {
                onDismiss()
                fillNow()
            },
        )
        // Passed straight through, so "Not now" and dismissing the dialog behave identically.
        PbSecondaryButton(
            label = "Not now",
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
