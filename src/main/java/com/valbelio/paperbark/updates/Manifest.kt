/*
 * Serializable policy document: a schema number plus a policy for each platform name.
 */
package com.valbelio.paperbark.updates

import kotlinx.serialization.Serializable

@Serializable
internal data class Manifest(
    val schema: Int,
    val platforms: Map<String, PlatformPolicy>,
)
