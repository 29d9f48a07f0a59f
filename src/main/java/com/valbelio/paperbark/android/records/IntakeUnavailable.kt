package com.valbelio.paperbark.android.records

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The incoming padding is applied before a further 16.dp, so the message stays inside the given
 * insets with its own margin.
 */
internal object IntakeUnavailable {
    // Content shown when the intake has no sections to fill in.
    internal val content: @Composable (PaddingValues) -> Unit = { pad ->
        Text(
            text = "This intake has no available sections. Go back to the client file.",
            modifier = Modifier.padding(pad).padding(16.dp),
        )
    }
}
