/*
 * Supplies composable content for navigation destinations; the snippets slot ignores its animation
 * scope and back-stack entry and shows SnippetsScreen.
 */
package com.valbelio.paperbark.android.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.valbelio.paperbark.android.snippets.SnippetsScreen

internal object HomeShellSlots {

    /** Content of the snippets navigation destination. */
    val snippetsScreenLambda: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit =
        { _, _ -> SnippetsScreen() }
}
