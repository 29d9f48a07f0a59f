package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.domain.CarryForward
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.FhmTemplatePack
import com.valbelio.paperbark.domain.FieldValue
import com.valbelio.paperbark.domain.Snippet
import com.valbelio.paperbark.domain.TemplateKind
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

abstract class StoreCore : PaperbarkStore {

    // ---- state access --------------------------------------------------------------

    private val recordsFlow = MutableStateFlow<List<ClientRecord>>(emptyList())
    private val snippetsFlow = MutableStateFlow<List<Snippet>>(emptyList())
    private val attachmentsFlow = MutableStateFlow<List<Attachment>>(emptyList())

    override suspend fun upsert(record: ClientRecord) = measured("record_save") { upsertLocked(record) }

    override suspend fun updateRecord(id: String, transform: (ClientRecord) -> ClientRecord) =
        measured("record_save") {
            // An unknown id throws instead of creating a record.
            val current = record(id) ?: throw IllegalArgumentException("No record $id.")
            upsertLocked(transform(current))
        }

    private suspend fun upsertLocked(r: ClientRecord) {
        // Signed records are immutable; clinical fixes go in an addendum.
        val existing = record(r.id)
        // The check reads the stored copy, not the incoming one, so a record can be saved as
        // signed once, and every later save of that id is rejected. A transform in updateRecord
        // cannot unsign it.
        if (existing != null && existing.isSigned) {
            throw IllegalStateException("That record was signed and locked. Write an addendum instead.")
        }
        persistRecord(r)
        // Filtering by id before appending keeps one entry per id. An updated record moves to the
        // end of the list.
        recordsFlow.value = recordsFlow.value.filter { it.id != r.id } + r
        touch("record", r.id)
    }

    override suspend fun deleteRecord(id: String) = mutate { deleteRecordLocked(id) }

    /** Delete a record's attachments too, then mark the record as deleted. */
    internal suspend fun deleteRecordLocked(id: String) {
        persistRecordDeleted(id)
        // Filter makes a copy, so deleting attachments while looping does not change the list
        // being read.
        attachmentsFlow.value.filter { it.recordId == id }.forEach { deleteAttachmentLocked(it.id) }
        recordsFlow.value = recordsFlow.value.filter { it.id != id }
        touch("record", id, deleted = true)
    }

    override fun newRecord(clientId: String, template: ChartTemplate): ClientRecord {
        // Carry-forward uses the first matching record in the order records(clientId) returns. It
        // is read with that record's own template version, which may differ from the new one.
        val previous = records(clientId).firstOrNull { it.templateId == template.id }
        val seeded = CarryForward.seed(
            template, previous,
            previous?.let { template(it.templateId, it.templateVersion) },
        ).toMutableMap()
        // New library intake records take first name and surname from the client
        // when those fields match the library template's fields.
        if (template.id == "fhm.main" && template.kind == TemplateKind.intake) {
            val c = client(clientId)
            val library = FhmTemplatePack.mainIntake()
            if (c != null) {
                for ((key, value) in mapOf("firstName" to c.firstName, "surname" to c.surname)) {
                    // Blank names are skipped, and carried-forward values are never overwritten. A
                    // field only gets the name when its definition equals the library template's
                    // definition.
                    if (value.isNotBlank() &&
                        key !in seeded && template.field(key) == library.field(key)
                    ) {
                        seeded[key] = FieldValue.Text(value)
                    }
                }
            }
        }
        return ClientRecord(
            id = newId(),
            clientId = clientId,
            templateId = template.id,
            templateVersion = template.version,
            sessionDate = Clock.System.todayIn(TimeZone.currentSystemDefault()),
            fields = seeded,
        )
    }


    // ---- snippets ------------------------------------------------------------------

    override suspend fun upsert(snippet: Snippet) = mutate { upsertLocked(snippet) }

    private suspend fun upsertLocked(s: Snippet) {
        persistSnippet(s)
        snippetsFlow.value = snippetsFlow.value.filter { it.id != s.id } + s
        touch("snippet", s.id)
    }

    override suspend fun deleteSnippet(id: String) = mutate { deleteSnippetLocked(id) }

    internal suspend fun deleteSnippetLocked(id: String) {
        persistSnippetDeleted(id)
        snippetsFlow.value = snippetsFlow.value.filter { it.id != id }
        touch("snippet", id, deleted = true)
    }


    // ---- attachments ---------------------------------------------------------------

    override fun attachments(clientId: String, recordId: String?): List<Attachment> =
        attachmentsFlow.value
            .filter { it.clientId == clientId && (recordId == null || it.recordId == recordId) }
            .sortedByDescending { it.createdAt }

    override suspend fun addAttachment(
        bytes: ByteArray,
        name: String,
        mimeType: String,
        clientId: String,
        recordId: String?,
    ): Attachment = mutate {
        val id = newId()
        // The hex SHA-256 of the bytes is stored with the attachment.
        val sum = Sha256.hex(bytes)
        val att = Attachment(id, clientId, recordId, name, mimeType, bytes.size.toLong(),
            now(), now(), sum)
        persistAttachment(att)
        attachmentsFlow.value = attachmentsFlow.value + att
        touch("attachment", id)
        att
    }

}
