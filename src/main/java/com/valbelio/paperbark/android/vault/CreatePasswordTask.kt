package com.valbelio.paperbark.android.vault

import androidx.compose.runtime.MutableState

/** The blocking create, run off the main thread. */
internal class CreatePasswordTask(
    private val session: VaultSession,
    private val password: MutableState<String>,
) {
    /**
     * Reads the field when run is called, not when the task is built.
     */
    fun run(): String = session.createPassword(password.value)
}
