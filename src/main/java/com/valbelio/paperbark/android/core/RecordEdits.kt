package com.valbelio.paperbark.android.core

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * One scoped source of truth for the record being edited.
 */
val LocalRecordEdits = staticCompositionLocalOf<RecordEdits> {
    // There is no default session; reading it outside a provider throws.
    error("No record editing session")
}
