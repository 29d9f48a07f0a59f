/*
 * Serializable batch that carries diagnostic events with platform, app version and OS major
 * version.
 */
package com.valbelio.paperbark.diagnostics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, schema falls back to 1 if the input lacks it.
 */
@Serializable
data class DiagnosticBatch(
    val schema: Int = 1,
    val platform: String,
    @SerialName("app_version") val appVersion: String,
    @SerialName("os_major") val osMajor: Int,
    val events: List<DiagnosticEvent>,
)
