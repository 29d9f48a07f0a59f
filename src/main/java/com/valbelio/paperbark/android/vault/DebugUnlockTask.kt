package com.valbelio.paperbark.android.vault

/** Debug-only: unlocks the session directly. */
internal class DebugUnlockTask(private val session: VaultSession) {
    /**
     * No field is read here. The call goes straight to the session.
     */
    fun run() {
        session.debugUnlock()
    }
}
