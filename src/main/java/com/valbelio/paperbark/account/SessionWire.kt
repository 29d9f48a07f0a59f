package com.valbelio.paperbark.account

import kotlinx.serialization.Serializable

/**
 * Wire shape of a sign-up or sign-in answer. The lifetime arrives as text, a count of seconds.
 */
@Serializable
internal data class SessionWire(
    val localId: String,
    val email: String = "",
    val idToken: String,
    val refreshToken: String = "",
    val expiresIn: String = "",
)
