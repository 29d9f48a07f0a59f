/*
 * Turns sharing on only after pending record edits have been flushed.
 */
package com.valbelio.paperbark.android.clients

import androidx.compose.runtime.MutableState
import com.valbelio.paperbark.android.core.RecordEdits

internal suspend fun enableSharing(edits: RecordEdits, sharing: MutableState<Boolean>) {
    edits.flush()
    sharing.value = true
}
