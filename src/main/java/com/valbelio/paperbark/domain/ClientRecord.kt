package com.valbelio.paperbark.domain

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * One dated record against one client.
 *
 * A record is an instance of a [ChartTemplate], and it remembers *which version*
 * of that template it was written against. The values are kept by field id,
 * never by position.
 */
@Serializable
data class ClientRecord(
    val id: String,
    val clientId: String,
    val templateId: String,
    /** The version this record was written against. */
    val templateVersion: Int,
    val date: LocalDate,
    val status: RecordStatus = RecordStatus.draft,
    /** field id -> value. Cleared fields are removed. */
    val values: Map<String, FieldValue> = emptyMap(),
    /** When it was signed off. Null until then. */
    val signedAt: Instant? = null,
    val createdAt: Instant = Clock.System.now(),
    val updatedAt: Instant = Clock.System.now(),
    /**
     * An addendum attaches to a signed record and corrects it, instead of editing
     * the signed record in place.
     */
    val addendumTo: String? = null,
    val addendumReason: String = "",
) {

    val isSigned: Boolean get() = status == RecordStatus.signed
    val isAddendum: Boolean get() = addendumTo != null

    // -------------------------------------------------------------------------
    // Reading values out, tolerant of shape mismatches.
    // -------------------------------------------------------------------------

    fun text(fieldId: String): String =
        values[fieldId]?.text.orEmpty()

    /**
     * A missing value, or one of another shape, gives empty marks instead of throwing.
     */
    fun diagram(fieldId: String): DiagramMarks =
        (values[fieldId] as? FieldValue.Diagram)?.value ?: DiagramMarks()

    // -------------------------------------------------------------------------
    // The only ways this type is allowed to change.
    // -------------------------------------------------------------------------

    /** Set or clear one field's value. Refuses to touch a signed record. */
    fun with(fieldId: String, value: FieldValue?): ClientRecord {
        check(!isSigned) { "This record was signed and locked. Write an addendum instead." }
        // A null value drops the key, so cleared fields never stay behind as empty entries.
        val next = if (value == null) values - fieldId else values + (fieldId to value)
        return copy(values = next, updatedAt = Clock.System.now())
    }

    /** Seal the record. Refuses a record that is already signed. */
    fun sealed(at: Instant = Clock.System.now()): ClientRecord {
        check(!isSigned) { "This record is already signed and locked." }
        // signedAt and updatedAt share one instant.
        return copy(status = RecordStatus.signed, signedAt = at, updatedAt = at)
    }

    /**
     * Start an addendum against this signed record. The original stays untouched;
     * the addendum is a new record that points back at it and explains itself.
     */
    fun addendum(id: String, reason: String, at: Instant = Clock.System.now()): ClientRecord {
        check(isSigned) { "Only a signed record needs an addendum; edit the draft instead." }
        require(reason.isNotBlank()) { "An addendum has to say what is being corrected." }
        // Built through the constructor rather than copy, so the addendum starts as a draft with
        // no signedAt and can be edited until it is sealed itself. It starts with the original's
        // values.
        return ClientRecord(
            id = id,
            clientId = clientId,
            templateId = templateId,
            templateVersion = templateVersion,
            date = date,
            values = values,
            createdAt = at,
            updatedAt = at,
            addendumTo = this.id,
            addendumReason = reason.trim(),
        )
    }

    /**
     * A one-line summary for the records list, taken from the first non-empty
     * text or long-text field of the template; falls back to the template name.
     */
    fun summary(template: ChartTemplate): String {
        // Template field order decides which field wins. Whitespace-only values count as empty,
        // and if nothing is left the template name is returned at once.
        val narrative = template.allFields
            .filter { it.type == FieldType.longText || it.type == FieldType.text }
            .mapNotNull { text(it.id).trim().takeIf(String::isNotEmpty) }
            .firstOrNull()
            ?: return template.name
        // Long text is cut to 79 characters plus "…", so the summary is never longer than 80; a
        // 120-character note shows its first 79 characters and the ellipsis.
        return if (narrative.length <= 80) narrative else narrative.take(79) + "…"
    }
}
