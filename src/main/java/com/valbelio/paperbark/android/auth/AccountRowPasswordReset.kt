package com.valbelio.paperbark.android.auth

import androidx.compose.runtime.MutableState

private suspend fun sendPasswordResetFromRow(
    email: MutableState<String>,
    info: MutableState<String?>,
    message: MutableState<String?>,
) {
    // Null means the reset email was sent; otherwise it holds the error text.
    val failure = AuthService.sendPasswordReset(email.value)
    if (failure == null) {
        info.value = "Reset email sent to ${email.value.trim()}."
        message.value = null
    } else {
        // info keeps whatever it held before.
        message.value = failure
    }
}
