/*
 * Serializable data class holding postBody and requestUri strings, plus a returnSecureToken flag.
 */
package com.valbelio.paperbark.account

import kotlinx.serialization.Serializable

/**
 * With default Json settings, returnSecureToken is left out of the output while it keeps its true
 * default, unless encodeDefaults is on.
 */
@Serializable
internal data class IdpBody(
    val postBody: String,
    val requestUri: String,
    val returnSecureToken: Boolean = true,
)
