/*
 * Holds one template field's definition as a serializable immutable value; when hint, the option
 * and column lists, or the flags are omitted, they default to empty or false.
 */
package com.valbelio.paperbark.domain

import kotlinx.serialization.Serializable

@Serializable
data class TemplateField(
    val id: String,
    val type: FieldType,
    val label: String,
    val hint: String = "",
    val options: List<String> = emptyList(),
    val columns: List<String> = emptyList(),
    val sensitive: Boolean = false,
    val identifying: Boolean = false,
    val carryForward: Boolean = false,
)
