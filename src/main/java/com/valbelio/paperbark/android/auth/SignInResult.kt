package com.valbelio.paperbark.android.auth

/** Result of one sign-in attempt. */
sealed class SignInResult {
    /**
     * Only this outcome carries a user; Failed carries just a message.
     */
    data class Success(val user: AuthUser) : SignInResult()

    /** The user stopped the sign-in without completing it. */
    object Cancelled : SignInResult()

    /** Sign-in isn't configured for this build. */
    object NotConfigured : SignInResult()

    data class Failed(val message: String) : SignInResult()
}
