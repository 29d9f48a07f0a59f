/*
 * Holds the placeholder shown while client details open for editing: an empty state with a blank
 * message, inset by the caller's padding.
 */
package com.valbelio.paperbark.android.clients

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.valbelio.paperbark.android.ui.components.EmptyState

object ClientEditSlots {
    internal val openingClient: @Composable (PaddingValues) -> Unit = { pad ->
        EmptyState("Opening client details…", "", Modifier.padding(pad))
    }
}
