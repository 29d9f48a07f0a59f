/*
 * Serializable record of one diagnostic event; its duration is carried as text.
 */
package com.valbelio.paperbark.diagnostics

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticEvent(
    val metric: String,
    val outcome: String,
    val duration: String,
    val count: Int,
)
