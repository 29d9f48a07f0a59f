/*
 * Decodes a token response with kotlinx.serialization, mapping snake_case keys to fields; a
 * missing refresh token is null, expiry defaults to 3600 seconds and the type to Bearer.
 */
package com.valbelio.paperbark.drive

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DriveTokens(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_in") val expiresInSeconds: Long = 3_600,
    @SerialName("token_type") val tokenType: String = "Bearer",
)
