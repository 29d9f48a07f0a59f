/*
 * Serializable record status with two values, draft and signed.
 */
package com.valbelio.paperbark.domain

import kotlinx.serialization.Serializable

@Serializable
enum class RecordStatus { draft, signed }
