/*
 * Holds an error's numeric code and message, which default to 0 and an empty string when the
 * payload leaves them out.
 */
package com.valbelio.paperbark.account

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorDetail(val code: Int = 0, val message: String = "")
