package com.valbelio.paperbark.android.vault

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Takes the password to the core (off the main thread). The
 *  field clears afterward whether or not it matched. */
internal class UnlockWithPasswordSubmit(
    private val session: VaultSession,
    private val password: MutableState<String>,
    private val working: MutableState<Boolean>,
) {
    suspend fun run() {
        withContext(Dispatchers.Default) {
            UnlockWithPasswordTask(session, password).run()
        }
        // Blanking waits until withContext returns, so the task has already read the value. This
        // happens whether or not it matched.
        password.value = ""
        working.value = false
    }
}
