package com.valbelio.paperbark.android.auth

/** Profile of a signed-in user. */
data class AuthUser(
    val uid: String,
    val displayName: String?,
    val email: String?,
    val photoUrl: String?,
    val provider: String,
)
