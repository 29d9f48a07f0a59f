/*
 * Serializable per-platform entry holding a minimum version string and an install URL.
 */
package com.valbelio.paperbark.updates

import kotlinx.serialization.Serializable

@Serializable
internal data class PlatformPolicy(
    val minimumVersion: String,
    val installUrl: String,
)
