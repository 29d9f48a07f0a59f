package com.valbelio.paperbark.domain

import com.valbelio.paperbark.store.newId
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Builds a practitioner-reviewed [ClientRecord] from a **decrypted** client intake submission.
 * It never touches network or storage — the caller has already decrypted the submission and
 * will persist the result.
 *
 * Trust & matching rules:
 *  - The record's `clientId` comes from the caller-resolved [IntakeLink], **never** from the
 *    submission content.
 *  - Unexpected keys (ids not present on the template) are dropped: a malicious submission can't
 *    inject values for fields it shouldn't.
 *  - The record lands as `draft` so a practitioner reviews it before sharing.
 */
object IntakeImport {

    const val ENVELOPE_VERSION = 1

    private val json = Json { ignoreUnknownKeys = true; classDiscriminator = "type" }

    /**
     * Throws [IllegalArgumentException] on an unsupported envelope [v]ersion.
     */
    fun record(plaintextJson: String, link: IntakeLink, template: ChartTemplate, now: Instant): ClientRecord {
        val envelope = json.decodeFromString<Envelope>(plaintextJson)
        require(envelope.v == ENVELOPE_VERSION) { "Unsupported intake envelope v${envelope.v}" }
        // Values are imported on the current template version; only ids the template knows are kept.
        val knownFieldIds = template.allFields.map { it.id }.toSet()
        // Unknown ids are dropped before decoding, so only values under ids the template knows can
        // make the import fail.
        val values = envelope.values.filterKeys { it in knownFieldIds }
            .mapValues { (_, v) -> json.decodeFromJsonElement<FieldValue>(v.jsonObject) }
        // The date uses this device's zone, so a 23:30 UTC submission falls on the next day at
        // UTC+10.
        return ClientRecord(
            id = newId(),
            clientId = link.clientId,
            templateId = template.id,
            templateVersion = template.version,
            date = envelope.submittedAt.toLocalDateTime(TimeZone.currentSystemDefault()).date,
            status = RecordStatus.draft,
            values = values,
            createdAt = now,
            updatedAt = now,
        )
    }

    /**
     * Returns the review-ready draft, or `null` if the submission can't be decoded or the
     * envelope version is unsupported.
     */
    fun tryRecord(plaintextJson: String, link: IntakeLink, template: ChartTemplate, now: Instant): ClientRecord? =
        try {
            record(plaintextJson, link, template, now)
        } catch (e: Exception) {
            null
        }

    /**
     * No property has a default, so a submission missing any of them fails to decode.
     */
    @Serializable
    private data class Envelope(
        val v: Int,
        val templateId: String,
        val templateVersion: Int,
        val values: JsonObject,
        val submittedAt: Instant,
    )
}
