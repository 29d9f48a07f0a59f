/*
 * Holds one note card for the 3D figure, positioned in surface pixels.
 */
package com.valbelio.paperbark.android.anatomy

import androidx.compose.ui.geometry.Offset

internal data class AnatomyCallout(
    val name: String,
    val text: String,
    val anchor: Offset,
    val pin: Offset,
    val left: Boolean,
    val visible: Boolean,
)
