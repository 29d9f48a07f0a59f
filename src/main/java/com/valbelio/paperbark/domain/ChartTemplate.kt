/*
 * Describes a form as ordered sections of fields and checks that it is fit to use. allFields
 * flattens the sections, field looks a field up by id, and validationError runs its checks in a
 * fixed order, returning only the first failure's message, or null.
 */
package com.valbelio.paperbark.domain

import kotlinx.serialization.Serializable

/**
 * Form definition made of sections of fields.
 */
@Serializable
data class ChartTemplate(
    val id: String,
    val version: Int,
    val kind: TemplateKind,
    val name: String,
    val sections: List<TemplateSection>,
) {
    /**
     * Rebuilt on every read, in section order.
     */
    val allFields: List<TemplateField>
        get() = sections.flatMap { it.fields }

    /**
     * With duplicate ids, the earliest field wins.
     */
    fun field(id: String): TemplateField? = allFields.firstOrNull { it.id == id }

    /** Returns null when valid; otherwise a plain-language reason. */
    fun validationError(): String? {
        if (name.isBlank()) return "Give the form a name."
        if (allFields.isEmpty()) return "Add at least one question."
        if (sections.any { it.title.isBlank() }) return "Give each section a name."
        // Ids [a, a, b] form a set of 2 against 3 entries, so this fails.
        if (sections.map { it.id }.toSet().size != sections.size ||
            allFields.map { it.id }.toSet().size != allFields.size
        ) return "Each section and question needs a unique ID."
        allFields.forEach { field ->
            if (field.label.isBlank()) return "Give each question a name."
            // Other field types leave via return@forEach, which moves on to the next field.
            val options = when (field.type) {
                FieldType.choice, FieldType.checklist -> field.options
                FieldType.table -> field.columns
                else -> return@forEach
            }
            if (options.isEmpty() || options.any(String::isBlank)) {
                return "Add ${if (field.type == FieldType.table) "columns" else "options"} for ${field.label}."
            }
            // Trimming first makes "Yes" and " Yes" count as duplicates.
            if (options.map(String::trim).toSet().size != options.size) {
                return "Use different ${if (field.type == FieldType.table) "column names" else "options"} for ${field.label}."
            }
        }
        return null
    }
}
