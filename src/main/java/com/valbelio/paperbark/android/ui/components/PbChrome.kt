package com.valbelio.paperbark.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Emits nothing; usable where a RowScope content slot needs a value.
 */
val PbChrome: @Composable RowScope.() -> Unit = {}
