package com.valbelio.paperbark.account

import kotlinx.serialization.Serializable

/**
 * The account material persisted for the signed-in user, sealed before it reaches disk.
 */
@Serializable
data class AccountCredentials(
    val uid: String,
    val email: String = "",
    /** The refresh token, persisted so a relaunch can mint a fresh ID token. */
    val refreshToken: String,
    val accountKey: String = "",
    /** When the settings were last mirrored, as epoch millis. Zero means never. */
    val settingsAt: Long = 0L,
) {
    companion object {
        /** Builds the record for [session], carrying the previous record's values forward for the same user. */
        fun of(
            session: AccountSession,
            previous: AccountCredentials? = null,
        ): AccountCredentials {
            // A record that belongs to another user carries nothing forward.
            val kept = previous?.takeIf { it.uid == session.uid }
            // The refresh token always comes from the session. Email falls back to the kept record
            // only when the session's is empty. The account key and settingsAt survive only for
            // the same uid; otherwise they reset to empty and zero.
            return AccountCredentials(
                uid = session.uid,
                email = session.email.ifEmpty { kept?.email.orEmpty() },
                refreshToken = session.refreshToken,
                accountKey = kept?.accountKey.orEmpty(),
                settingsAt = kept?.settingsAt ?: 0L,
            )
        }
    }
}
