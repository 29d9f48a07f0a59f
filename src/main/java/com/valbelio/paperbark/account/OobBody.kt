/*
 * Serializable request body that carries a request type string and an email address.
 */
package com.valbelio.paperbark.account

import kotlinx.serialization.Serializable

@Serializable
internal data class OobBody(val requestType: String, val email: String)
