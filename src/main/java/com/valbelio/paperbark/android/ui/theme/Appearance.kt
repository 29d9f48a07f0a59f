package com.valbelio.paperbark.android.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/** The active appearance, defaulting to Paperbark. */
val LocalPb = staticCompositionLocalOf { Appearance.paperbark }
