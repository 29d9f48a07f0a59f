/*
 * Passes current email, password and create-account flag from Compose state to email sign-in.
 */
package com.valbelio.paperbark.android.auth

import androidx.compose.runtime.MutableState

private suspend fun signInWithEmailFromRow(
    email: MutableState<String>,
    password: MutableState<String>,
    create: MutableState<Boolean>,
): SignInResult = AuthService.signInWithEmail(email.value, password.value, create.value)
