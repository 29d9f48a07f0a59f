package com.valbelio.paperbark.android.vault

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Takes the password to the core for a first creation (off the main
 * thread). On failure a problem message is shown; either way the
 * working flag clears. A cancellation is thrown on instead.
 */
internal class SetPasswordSubmit(
    private val session: VaultSession,
    private val password: MutableState<String>,
    private val problem: MutableState<String?>,
    private val working: MutableState<Boolean>,
) {
    suspend fun run() {
        val result = runCatching {
            // The blocking create runs on Dispatchers.Default. runCatching turns any throw into a
            // failed result; a cancellation is thrown on.
            withContext(Dispatchers.Default) {
                CreatePasswordTask(session, password).run()
            }
        }
        (result.exceptionOrNull() as? CancellationException)?.let { throw it }
        // A success leaves any earlier problem text as it was.
        if (result.isFailure) {
            problem.value = "That did not work. Try once more."
        }
        // This runs after either outcome, back on the caller's context.
        working.value = false
    }
}
