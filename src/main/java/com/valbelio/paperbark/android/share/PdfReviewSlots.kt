/*
 * Holds three fixed composable row slots, each showing one text label, for a close, previous and
 * next control.
 */
package com.valbelio.paperbark.android.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object PdfReviewSlots {
    val closeLambda: @Composable (RowScope.() -> Unit) = { Text("Close") }
    val previousLambda: @Composable (RowScope.() -> Unit) = { Text("Previous") }
    val nextLambda: @Composable (RowScope.() -> Unit) = { Text("Next") }
}
