package com.valbelio.paperbark.domain

/**
 * Composes an editable, de-identified text from a client's chart record for sharing.
 */
object CaseShare {
    /** Maximum draft size in characters. */
    const val MAX_LENGTH: Int = 2_000

    /**
     * An empty draft means the record belongs to another client or was filled against a different
     * template id or version, so its field ids may not match this template's fields.
     */
    fun draft(client: Client, record: ClientRecord, template: ChartTemplate): String =
        if (!(record.clientId == client.id &&
                record.templateId == template.id &&
                record.templateVersion == template.version)
        ) {
            ""
        } else {
            val disclosed = Deidentifier.recordForClient(record, template, client)
            val lines = template.allFields.mapNotNull { field ->
                // Identifying fields and date, signature and diagram types never become share text.
                if (field.identifying || field.type in listOf(FieldType.date, FieldType.signature, FieldType.bodyDiagram)) {
                    return@mapNotNull null
                }
                val value = disclosed.values[field.id]
                when (value) {
                    null, is FieldValue.Date, is FieldValue.Signature, is FieldValue.Diagram -> null
                    else -> value.text.trim().takeIf(String::isNotEmpty)?.let { "${field.label}: $it" }
                }
            }
            // Redaction runs over the whole assembled text, since free-text answers can still name
            // the client.
            redact(client, buildString {
                appendLine("Case discussion · identifiers removed")
                appendLine()
                append(lines.joinToString("\n\n"))
            })
        }

    fun redact(client: Client, text: String): String = Deidentifier.redact(client, text)
}
