/*
 * Keeps in-memory lists of clients, records, chart templates and snippets in step with a server
 * that receives only sealed envelopes, plus a blind index for clients. Each save serializes the
 * item to JSON, seals it through the vault and pushes it. Saves and deletes change the local flows
 * only after the server answers Ok. sync pages through the server's change feed from the cursor
 * and applies each item as an upsert or a removal. The check in init means an instance can be
 * built only while the server-sync feature is on.
 */
package com.valbelio.paperbark.sync

import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.Snippet
import com.valbelio.paperbark.store.paperbarkJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * The optional, client-side-encrypted sync path: every item is sealed through a [Vault]
 * before it is pushed, so the server stores only ciphertext.
 *
 * Name search runs over the server's blind-index column, never over ciphertext.
 *
 * Construction fails unless server sync is switched on.
 */
class VaultedStore(private val api: RecordsApi, private val vault: Vault, private val token: String) {

    private val clientsFlow = MutableStateFlow<List<Client>>(emptyList())
    private val recordsFlow = MutableStateFlow<List<ClientRecord>>(emptyList())
    private val templatesFlow = MutableStateFlow<List<ChartTemplate>>(emptyList())
    private val snippetsFlow = MutableStateFlow<List<Snippet>>(emptyList())

    val clients: StateFlow<List<Client>> = clientsFlow.asStateFlow()
    val records: StateFlow<List<ClientRecord>> = recordsFlow.asStateFlow()
    val templates: StateFlow<List<ChartTemplate>> = templatesFlow.asStateFlow()
    val snippets: StateFlow<List<Snippet>> = snippetsFlow.asStateFlow()

    /**
     * Position in the server's change feed. It starts at 0, so the first sync pulls everything,
     * and only sync moves it, using the cursor each pulled page returns.
     */
    var cursor = 0L
        private set

    init {
        check(Features.serverSync) {
            "Server sync is off: records stay on the device and in the practitioner's own cloud drive"
        }
    }

    /**
     * Stops at the first page holding fewer than PAGE items. With pages of 500 and 120 items it
     * pulls twice; with exactly 500 it pulls a third, empty page and stops there. On failure it
     * returns the count so far and the cursor of the last page fully applied.
     */
    suspend fun sync(): SyncResult {
        var applied = 0
        while (true) {
            when (val outcome = api.pull(token, cursor)) {
                is ApiResult.Failed -> return SyncResult(applied, cursor, outcome.reason)
                is ApiResult.Ok -> {
                    // Undecodable items and unknown kinds are not counted, yet the cursor still
                    // moves past them, so later syncs do not fetch them again.
                    outcome.value.items.forEach { if (apply(it)) applied++ }
                    cursor = outcome.value.cursor
                    if (outcome.value.items.size < PAGE) return SyncResult(applied, cursor)
                }
            }
        }
    }

    suspend fun save(client: Client): ApiResult<Unit> =
        push(client.id, KIND_CLIENT, paperbarkJson.encodeToString(client), vault.blindIndex(client.searchName())) {
            clientsFlow.value = clientsFlow.value.upsertBy(client) { it.id }
        }

    suspend fun save(record: ClientRecord): ApiResult<Unit> =
        push(record.id, KIND_RECORD, paperbarkJson.encodeToString(record)) {
            recordsFlow.value = recordsFlow.value.upsertBy(record) { it.id }
        }

    suspend fun save(template: ChartTemplate): ApiResult<Unit> =
        push(templateKey(template), KIND_TEMPLATE, paperbarkJson.encodeToString(template)) {
            templatesFlow.value = templatesFlow.value.upsertBy(template) { templateKey(it) }
        }

    suspend fun save(snippet: Snippet): ApiResult<Unit> =
        push(snippet.id, KIND_SNIPPET, paperbarkJson.encodeToString(snippet)) {
            snippetsFlow.value = snippetsFlow.value.upsertBy(snippet) { it.id }
        }

    /** Deletes a client, first its dependent records; stops at the first failure. */
    suspend fun deleteClient(id: String): ApiResult<Unit> {
        // Records go one at a time before the client. If one fails, the records already deleted
        // are gone on the server, but the local lists stay unchanged.
        for (record in recordsFlow.value.filter { it.clientId == id }) {
            when (val outcome = api.delete(token, record.id)) {
                is ApiResult.Failed -> return outcome
                else -> Unit
            }
        }
        return when (val outcome = api.delete(token, id)) {
            is ApiResult.Ok -> {
                clientsFlow.value = clientsFlow.value.filterNot { it.id == id }
                recordsFlow.value = recordsFlow.value.filterNot { it.clientId == id }
                outcome
            }

            else -> outcome
        }
    }

    suspend fun deleteRecord(id: String): ApiResult<Unit> =
        when (val outcome = api.delete(token, id)) {
            is ApiResult.Ok -> {
                recordsFlow.value = recordsFlow.value.filterNot { it.id == id }
                outcome
            }

            else -> outcome
        }

    /** Searches by name over the blind index, never the ciphertext. */
    suspend fun findClients(term: String): ApiResult<List<Client>> {
        // The term goes through the same vault call used when saving, so a hit needs the server's
        // stored index to equal this value.
        val index = vault.blindIndex(term)
        return when (val outcome = api.search(token, index)) {
            is ApiResult.Failed -> outcome
            is ApiResult.Ok -> ApiResult.Ok(outcome.value.items.mapNotNull { item ->
                try {
                    // Items without an envelope, or that fail to open or parse, are dropped rather
                    // than failing the whole search.
                    item.envelope?.let { paperbarkJson.decodeFromString<Client>(vault.open(it).decodeToString()) }
                } catch (e: Exception) {
                    null
                }
            })
        }
    }

    private suspend fun push(id: String, kind: String, plaintext: String, blindIndex: String? = null, onOk: () -> Unit): ApiResult<Unit> {
        val envelope = vault.seal(plaintext.encodeToByteArray())
        return when (val outcome = api.push(token, id, kind, envelope, blindIndex)) {
            is ApiResult.Ok -> {
                // Runs only on Ok, so local state never shows a write the server refused.
                onOk()
                outcome
            }

            else -> outcome
        }
    }

    private fun apply(item: ItemWire): Boolean {
        // Deletions need no envelope and count as applied, even for an unknown kind.
        if (item.deleted) {
            when (item.kind) {
                KIND_CLIENT -> clientsFlow.value = clientsFlow.value.filterNot { it.id == item.id }
                KIND_RECORD -> recordsFlow.value = recordsFlow.value.filterNot { it.id == item.id }
                KIND_TEMPLATE -> templatesFlow.value = templatesFlow.value.filterNot { templateKey(it) == item.id }
                KIND_SNIPPET -> snippetsFlow.value = snippetsFlow.value.filterNot { it.id == item.id }
            }
            return true
        }
        return when (item.kind) {
            // The comparison with null turns a successful decode into true for the applied count.
            KIND_CLIENT -> decode<Client>(item)?.also { client -> clientsFlow.value = clientsFlow.value.upsertBy(client) { it.id } } != null
            KIND_RECORD -> decode<ClientRecord>(item)?.also { record -> recordsFlow.value = recordsFlow.value.upsertBy(record) { it.id } } != null
            KIND_TEMPLATE -> decode<ChartTemplate>(item)?.also { t -> templatesFlow.value = templatesFlow.value.upsertBy(t) { templateKey(it) } } != null
            KIND_SNIPPET -> decode<Snippet>(item)?.also { snippet -> snippetsFlow.value = snippetsFlow.value.upsertBy(snippet) { it.id } } != null
            else -> false
        }
    }

    /**
     * Reified so that each call site decodes into its own concrete type.
     */
    private inline fun <reified T> decode(item: ItemWire): T? =
        try {
            item.envelope?.let { paperbarkJson.decodeFromString<T>(vault.open(it).decodeToString()) }
        } catch (e: Exception) {
            null
        }

    private companion object {
        /**
         * A pulled page shorter than this ends sync.
         */
        const val PAGE = 500
        const val KIND_CLIENT = "client"
        const val KIND_RECORD = "record"
        const val KIND_TEMPLATE = "template"
        const val KIND_SNIPPET = "snippet"

        /**
         * For example, id "t1" at version 3 gives "t1@3".
         */
        fun templateKey(t: ChartTemplate): String = "${t.id}@${t.version}"
    }
}

/** First name and surname joined by a space, skipping blank parts. */
private fun Client.searchName(): String =
    listOf(firstName, surname).filter { !it.isBlank() }.joinToString(" ")

/** Drops every entry whose key matches [item]'s key and appends [item] at the end. */
private fun <T> List<T>.upsertBy(item: T, key: (T) -> String): List<T> {
    val itemKey = key(item)
    // The replaced or new item always ends up last, so the list order follows the order of the
    // latest writes.
    return filter { key(it) != itemKey } + item
}
