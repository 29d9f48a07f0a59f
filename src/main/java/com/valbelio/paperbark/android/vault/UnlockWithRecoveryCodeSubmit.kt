package com.valbelio.paperbark.android.vault

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Unlocks with the recovery code off the main thread, then clears the working flag. */
internal class UnlockWithRecoveryCodeSubmit(
    private val session: VaultSession,
    private val code: MutableState<String>,
    private val working: MutableState<Boolean>,
) {
    suspend fun run() {
        // The Boolean result is dropped, and the code field is not cleared.
        withContext(Dispatchers.Default) {
            UnlockWithRecoveryCodeTask(session, code).run()
        }
        // This runs back on the caller's context once the unlock returns.
        working.value = false
    }
}
