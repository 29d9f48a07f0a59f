package com.valbelio.paperbark.android.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valbelio.paperbark.store.PaperbarkStore
import kotlinx.coroutines.flow.StateFlow

/** How repositories reach the open store. */
val LocalStore = staticCompositionLocalOf<PaperbarkStore> {
    // There is no default store; reading LocalStore outside a provider throws, so one must wrap
    // every repository use.
    error("No store")
}

/** Collect a StateFlow store repository as Compose state. */
@Composable
fun <T> StateFlow<T>.observe(): State<T> =
    collectAsStateWithLifecycle()
