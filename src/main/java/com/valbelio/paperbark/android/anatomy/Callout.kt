package com.valbelio.paperbark.android.anatomy

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextLayoutResult

// A label on a plate: its name, the point it points to, the box it sits in,
// and the laid-out text.
internal class Callout internal constructor(
    val name: String,
    val anchor: Offset,
    val box: Rect,
    val layout: TextLayoutResult,
)
