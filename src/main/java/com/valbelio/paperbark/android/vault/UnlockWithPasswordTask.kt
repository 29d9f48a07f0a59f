/*
 * Passes the field's current password to session.unlock as a blocking call;
 * UnlockWithPasswordSubmit runs it on Dispatchers.Default.
 */
package com.valbelio.paperbark.android.vault

import androidx.compose.runtime.MutableState

internal class UnlockWithPasswordTask(
    private val session: VaultSession,
    private val password: MutableState<String>,
) {
    fun run(): Boolean = session.unlock(password.value)
}
