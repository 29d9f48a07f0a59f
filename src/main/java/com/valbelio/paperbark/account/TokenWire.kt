package com.valbelio.paperbark.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire shape of a token exchange — the `idToken` yielded on success, or the
 * `error` and its description the endpoint reports on failure.
 */
@Serializable
internal data class TokenWire(
    @SerialName("id_token") val idToken: String = "",
    val error: String = "",
    @SerialName("error_description") val description: String = "",
)
