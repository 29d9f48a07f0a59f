package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.IntakeLink
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

abstract class StoreCore(private val files: AttachmentFiles) : PaperbarkStore {

    /**
     * Each list is replaced wholesale, never mutated in place, so collectors see a new value on
     * every change.
     */
    private val clientsFlow = MutableStateFlow<List<Client>>(emptyList())
    private val recordsFlow = MutableStateFlow<List<ClientRecord>>(emptyList())
    private val attachmentsFlow = MutableStateFlow<List<Attachment>>(emptyList())
    private val intakeLinksFlow = MutableStateFlow<List<IntakeLink>>(emptyList())


    /** Save a client; true on success, false if the save throws. */
    suspend fun trySaveClient(c: Client): Boolean =
        trySave { upsert(c) }

    /** Save a record; true on success, false if the save throws. */
    suspend fun trySaveRecord(r: ClientRecord): Boolean =
        trySave { upsert(r) }

    /** Delete a record; true on success, false if the delete throws. */
    suspend fun tryDeleteRecord(id: String): Boolean =
        trySave { deleteRecord(id) }

    /**
     * Delete a client (with their records and attachments); true on success, false if
     * the delete throws.
     */
    suspend fun tryDeleteClient(id: String): Boolean =
        trySave { deleteClient(id) }

    /** Shared guard: run a mutation, report any exception as false. */
    private suspend fun trySave(write: suspend () -> Unit): Boolean =
        try {
            write()
            true
        } catch (e: CancellationException) {
            throw e  // never swallow structured-concurrency cancellation
        } catch (e: Exception) {
            false
        }

    override suspend fun upsert(c: Client) { measured("client_save") { upsertLocked(c) } }
    /**
     * Persisted before the flow changes, so a failed persist leaves the list untouched.
     * Filter-then-append replaces an existing client with the same id and moves it to the end.
     */
    private suspend fun upsertLocked(c: Client) { persistClient(c); clientsFlow.value = clientsFlow.value.filter { it.id != c.id } + c; touch("client", c.id) }
    override suspend fun deleteClient(id: String) { mutate { deleteClientLocked(id) } }
    /**
     * Attachments are captured before the lists are cleared so their stored files can still be
     * found. Files are deleted last, after persistence and the in-memory removal, and if
     * persistClientDeleted throws, nothing in memory changes.
     */
    internal suspend fun deleteClientLocked(id: String) { val rel = attachmentsFlow.value.filter { it.clientId == id }; persistClientDeleted(id); rel.forEach { touch("attachment", it.id, true) }; recordsFlow.value.filter { it.clientId == id }.forEach { touch("record", it.id, true) }; attachmentsFlow.value = attachmentsFlow.value.filter { it.clientId != id }; recordsFlow.value = recordsFlow.value.filter { it.clientId != id }; intakeLinksFlow.value = intakeLinksFlow.value.filter { it.clientId != id }; clientsFlow.value = clientsFlow.value.filter { it.id != id }; touch("client", id, true); rel.forEach { files.delete(it.storedName) } }

    /**
     * Newest first; equal createdAt values fall back to id descending so the order is
     * deterministic.
     */
    override fun records(clientId: String): List<ClientRecord> =
        recordsFlow.value.filter { it.clientId == clientId }
            .sortedWith(compareByDescending<ClientRecord> { it.createdAt }.thenByDescending { it.id })

    override fun record(id: String): ClientRecord? =
        recordsFlow.value.firstOrNull { it.id == id }

}
