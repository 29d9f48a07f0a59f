package com.valbelio.paperbark.domain

import kotlinx.serialization.Serializable

/**
 * The kinds of question a template field can be. Constant names are the serialized values, so
 * renaming one breaks already stored templates.
 */
@Serializable
enum class FieldType { text, longText, date, choice, checklist, scale, yesNoUnsure, bodyDiagram, signature, table }
