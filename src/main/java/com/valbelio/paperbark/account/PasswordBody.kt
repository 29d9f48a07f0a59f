/*
 * Serializable request body that carries an email and password, with returnSecureToken defaulting
 * to true.
 */
package com.valbelio.paperbark.account

import kotlinx.serialization.Serializable

@Serializable
internal data class PasswordBody(val email: String, val password: String, val returnSecureToken: Boolean = true)
