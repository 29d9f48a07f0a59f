/*
 * Serializable data class that carries one idToken string as a single-field JSON object.
 */
package com.valbelio.paperbark.account

import kotlinx.serialization.Serializable

@Serializable
internal data class IdTokenBody(
    val idToken: String,
)
