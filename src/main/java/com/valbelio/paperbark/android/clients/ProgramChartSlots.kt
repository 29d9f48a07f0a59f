/*
 * Holds lazy-list content for the program chart: section labels for saved and new programs, and an
 * empty state pointing to Settings when no Program forms exist.
 */
package com.valbelio.paperbark.android.clients

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valbelio.paperbark.android.ui.components.EmptyState
import com.valbelio.paperbark.android.ui.components.Eyebrow

object ProgramChartSlots {
    internal val savedProgramsHeader: @Composable LazyItemScope.() -> Unit = {
        Eyebrow("Saved programs")
    }

    internal val newProgramHeader: @Composable LazyItemScope.() -> Unit = {
        Eyebrow("Start a new program")
    }

    internal val noProgramForms: @Composable LazyItemScope.() -> Unit = {
        EmptyState("No program forms", "Add a Program form in Settings > Forms.")
    }
}
