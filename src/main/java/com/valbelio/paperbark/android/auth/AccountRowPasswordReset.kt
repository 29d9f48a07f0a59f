/*
 * Requests a password-reset email and reports the outcome through callbacks.
 */
package com.valbelio.paperbark.android.auth

internal suspend fun sendPasswordReset(
    email: String,
    onInfo: (String) -> Unit,
    onError: (String?) -> Unit,
) {
    val failure = AuthService.sendPasswordReset(email)
    // A null failure means success, so info is shown and any earlier error is cleared.
    if (failure == null) {
        onInfo("Reset email sent to ${email.trim()}.")
        onError(null)
    } else {
        onError(failure)
    }
}
