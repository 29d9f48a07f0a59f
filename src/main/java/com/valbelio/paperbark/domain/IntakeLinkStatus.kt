/*
 * Serializable lifecycle states of an intake link; new links default to pending.
 */
package com.valbelio.paperbark.domain

import kotlinx.serialization.Serializable

@Serializable
enum class IntakeLinkStatus { pending, received, expired, cancelled }
