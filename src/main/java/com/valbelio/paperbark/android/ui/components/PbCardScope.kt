/*
 * Collects composable row lambdas, in call order, into a list that only this module can read.
 */
package com.valbelio.paperbark.android.ui.components

import androidx.compose.runtime.Composable

class PbCardScope internal constructor() {
    internal val rows = mutableListOf<@Composable () -> Unit>()
    fun row(content: @Composable () -> Unit) {
        rows += content
    }
}
