package com.valbelio.paperbark.account

/**
 * The live signed-in state.
 */
data class AccountSession(
    val uid: String,
    val email: String,
    /** Short-lived ID token sent on requests; renewed by the refresh token. */
    val idToken: String,
    /** Used to mint fresh ID tokens. */
    val refreshToken: String,
    /** Epoch millis at which [idToken] expires. */
    val expiresAt: Long,
) {
    /** Whether the ID token needs refreshing, given a small [skewMillis] safety margin. */
    fun isExpired(nowMillis: Long, skewMillis: Long = 60_000L): Boolean =
        nowMillis >= expiresAt - skewMillis

    /**
     * This carries only uid and email, so neither token is exposed through this view.
     */
    val user: AccountUser get() = AccountUser(uid = uid, email = email)
}
