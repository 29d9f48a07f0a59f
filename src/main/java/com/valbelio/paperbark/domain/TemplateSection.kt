package com.valbelio.paperbark.domain

import kotlinx.serialization.Serializable

/** A titled group of template fields. */
@Serializable
data class TemplateSection(
    val id: String,
    val title: String,
    val sensitive: Boolean = false,
    val skippable: Boolean = false,
    val fields: List<TemplateField>,
)
