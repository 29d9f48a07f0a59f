package com.valbelio.paperbark.domain

/**
 * Carry-forward for the next session: computes which of a client's latest
 * values can be copied into a new record of [template]. Compatible only when
 * previous and candidate are the SAME record type at the SAME version;
 * otherwise nothing is carried.
 */
object CarryForward {
    /**
     * When previousTemplate is omitted, template stands in, so the version check below compares against
     * template's version.
     */
    fun seed(
        template: ChartTemplate,
        previous: ClientRecord?,
        /** The definition for [previous]'s recorded type — only values from
         *  fields that are carry-forward in [template] and unchanged in type are
         *  carried. */
        previousTemplate: ChartTemplate? = template,
    ): Map<String, FieldValue> {
        // With no previous record, the new record starts fully blank.
        if (previous == null) return emptyMap()
        // A carry-forward is relevant only between the SAME record type at the
        // SAME version; anything else starts blank.
        if (previousTemplate?.id != previous.templateId ||
            previousTemplate.version != previous.templateVersion ||
            template.id != previous.templateId
        ) return emptyMap()

        // If field ids repeat, the last field with that id is the one compared.
        val prevFields = previousTemplate.allFields.associateBy { it.id }
        return template.allFields.mapNotNull { field ->
            if (!field.carryForward) return@mapNotNull null
            val prevField = prevFields[field.id] ?: return@mapNotNull null
            val value = previous.values[field.id] ?: return@mapNotNull null
            if (prevField.type != field.type) return@mapNotNull null
            // A table's columns are part of its meaning: rows recorded under
            // the previous columns must not be relabelled under new ones.
            if (field.type == FieldType.table && prevField.columns != field.columns) {
                return@mapNotNull null
            }
            // Value shape AND the CURRENT options/range must accept it (a
            // since-removed option, out-of-range scale, or over-wide table
            // row is dropped).
            val ok = when (field.type) {
                FieldType.text, FieldType.longText ->
                    value is FieldValue.Text
                FieldType.choice ->
                    value is FieldValue.Text && value.value in field.options
                // Matching is case-sensitive, so "yes" is not carried.
                FieldType.yesNoUnsure ->
                    value is FieldValue.Text && value.value in listOf("Yes", "No", "Unsure")
                FieldType.checklist ->
                    value is FieldValue.Checklist && value.value.all { it in field.options }
                // The accepted range is fixed at 1..10 inclusive and is not read from the field.
                FieldType.scale ->
                    value is FieldValue.Scale && value.value in 1..10
                FieldType.date -> value is FieldValue.Date
                FieldType.bodyDiagram -> value is FieldValue.Diagram
                FieldType.signature -> value is FieldValue.Signature
                // Rows shorter than the column list are kept. With 3 columns, a 2-cell row still
                // carries, but one 4-cell row drops the whole table value.
                FieldType.table ->
                    value is FieldValue.Table && value.rows.all { it.size <= field.columns.size }
            }
            if (ok) field.id to value else null
        }.toMap()
    }
}
