/*
 * Tests RecordEdits and RecordCheckpoints over a real SqlStore in the app's files directory. Edits
 * go through an encrypted checkpoint before reaching the store; the first test checks a flushed
 * edit lands and leaves nothing pending, and that a sealed record refuses edits with a notice. The
 * second writes a checkpoint with one instance and recovers it with a fresh one over the same
 * directory, as after the app stopped with changes unsaved.
 */
package com.valbelio.paperbark.android.core

import android.app.Application
import com.valbelio.paperbark.crypto.AndroidCrypto
import com.valbelio.paperbark.crypto.PendingDraft
import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.store.DriverFactory
import com.valbelio.paperbark.store.SqlStore
import com.valbelio.paperbark.store.newId
import com.valbelio.paperbark.stubs.AndroidKeyStoreProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["com.valbelio.paperbark.store.DriverFactory"])
class RecordEditsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val crypto = AndroidCrypto()
    /**
     * A fixed 32-byte key opens the vault without a password.
     */
    private val vault = Vault.fromKey(crypto, ByteArray(32) { it.toByte() })
    /**
     * Each RecordCheckpoints built below reads this same directory.
     */
    private val checkpointDir = File(context.filesDir, "checkpoints")

    private fun openWithRecord(): Pair<SqlStore, ClientRecord> = runBlocking {
        // The Keystore provider must be installed before the store opens.
        AndroidKeyStoreProvider.install()
        val store = SqlStore.open(DriverFactory(context, "paperbark.db"), File(context.filesDir, "files").path)
        val client = Client(id = newId(), firstName = "Ada").also { store.upsert(it) }
        // The record comes from the first current template and is stored before any edit.
        store to store.newRecord(client.id, store.currentTemplates().first()).also { store.upsert(it) }
    }

    @Test
    fun editIsSavedThroughItsCheckpointAndSignedRecordsAreRefused() = runBlocking {
        val (store, record) = openWithRecord()
        // Unconfined dispatchers run the edit work in the calling coroutine, so results can be
        // read straight after.
        val edits = RecordEdits(store, vault, RecordCheckpoints { checkpointDir }, Dispatchers.Unconfined, Dispatchers.Unconfined)
        val date = LocalDate(2020, 1, 2)

        edits.update(record.id) { it.copy(date = date) }
        // The date is only read from the store after flush.
        edits.flush()
        assertEquals(date, store.record(record.id)?.date)
        // After a flush nothing is pending and no checkpoint is left unresolved on disk.
        assertFalse(edits.hasPending.value || RecordCheckpoints { checkpointDir }.hasUnresolved())

        store.updateRecord(record.id) { it.sealed() }
        edits.update(record.id) { it.copy(date = LocalDate(2021, 1, 1)) }
        // The refused edit sets a notice and leaves the stored date as it was.
        assertNotNull(edits.notice.value)
        assertEquals(date, store.record(record.id)?.date)
    }

    @Test
    fun checkpointLeftOnDiskIsRecoveredAtTheNextUnlock() = runBlocking {
        val (store, record) = openWithRecord()
        val left = RecordCheckpoints { checkpointDir }
        left.capture(vault, listOf(PendingDraft(newId(), record, record.copy(date = LocalDate(2020, 1, 2)))))
        // Capture holds the draft; persist writes it out for a later instance to find.
        left.persist()

        // A new instance, as at the next unlock, sees only what is on disk.
        val next = RecordCheckpoints { checkpointDir }
        assertEquals("Recovered unfinished record changes.", next.recover(vault, store, crypto))
        // Recovery resolves the checkpoint it applied.
        assertFalse(next.hasUnresolved())
    }
}
