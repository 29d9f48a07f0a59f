package com.valbelio.paperbark.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire shape of a token refresh answer. Its keys are snake_case and it does not name the email;
 * the lifetime arrives as text, a count of seconds.
 */
@Serializable
internal data class RefreshWire(
    @SerialName("user_id") val userId: String,
    @SerialName("id_token") val idToken: String,
    @SerialName("refresh_token") val refreshToken: String = "",
    @SerialName("expires_in") val expiresIn: String = "",
)
