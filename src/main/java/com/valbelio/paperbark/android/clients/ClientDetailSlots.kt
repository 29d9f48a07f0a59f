/*
 * Holds shared composable content for the client detail screen. It provides an empty state for a
 * client that cannot be loaded, padded by the insets the caller passes in, and a "Records" label
 * for a lazy list.
 */
package com.valbelio.paperbark.android.clients

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valbelio.paperbark.android.ui.components.EmptyState
import com.valbelio.paperbark.android.ui.components.Eyebrow

object ClientDetailSlots {
    internal val clientUnavailable: @Composable (PaddingValues) -> Unit = { pad ->
        EmptyState(
            "Client unavailable",
            "This client may have been deleted. Return to the client list.",
            Modifier.padding(pad)
        )
    }

    /**
     * Declared on LazyItemScope so it can be passed directly as a lazy list item's content.
     */
    internal val recordsHeader: @Composable LazyItemScope.() -> Unit = {
        Eyebrow("Records", Modifier.padding(horizontal = 4.dp).padding(top = 8.dp))
    }
}
