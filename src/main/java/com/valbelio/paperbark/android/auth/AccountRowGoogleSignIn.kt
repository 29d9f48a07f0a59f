/*
 * Starts Google sign-in; the receiver must be an Activity or casting fails.
 */
package com.valbelio.paperbark.android.auth

import android.app.Activity
import android.content.Context

internal suspend fun Context.signInWithGoogleFromRow(): SignInResult =
    AuthService.signInWithGoogle(this as Activity)
