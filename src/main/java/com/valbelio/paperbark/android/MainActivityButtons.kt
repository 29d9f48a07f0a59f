package com.valbelio.paperbark.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label content for the retry text button. */
internal val retryButtonContent: @Composable (RowScope.() -> Unit) = { Text(text = "Retry") }

/** Label content for the dismiss text button. */
internal val dismissButtonContent: @Composable (RowScope.() -> Unit) = { Text(text = "Dismiss") }
