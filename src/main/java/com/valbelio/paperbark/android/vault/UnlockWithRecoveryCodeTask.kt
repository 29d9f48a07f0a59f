/*
 * Passes the current code to session.unlockWithRecoveryCode, blocking;
 * UnlockWithRecoveryCodeSubmit runs it on Dispatchers.Default, ignoring the Boolean.
 */
package com.valbelio.paperbark.android.vault

import androidx.compose.runtime.MutableState

internal class UnlockWithRecoveryCodeTask(
    private val session: VaultSession,
    private val code: MutableState<String>,
) {
    fun run(): Boolean = session.unlockWithRecoveryCode(code.value)
}
