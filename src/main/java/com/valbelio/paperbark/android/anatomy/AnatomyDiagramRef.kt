package com.valbelio.paperbark.android.anatomy

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AnatomyDiagramRef {
    /**
     * Stays null until assigned, so callers must cope with it unset.
     */
    var focus: ((String) -> Unit)? = null
    /** Name of the focused part, if any. */
    var focusedName: String? by mutableStateOf<String?>(null)
}
