/*
 * Reads the error object from an error body, using an empty detail when the object is absent.
 */
package com.valbelio.paperbark.account

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorWire(val error: ErrorDetail = ErrorDetail())
