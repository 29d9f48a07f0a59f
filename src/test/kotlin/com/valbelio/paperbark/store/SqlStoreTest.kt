/*
 * Tests SqlStore on real database files under Robolectric, with the stubbed keystore provider and
 * a DriverFactory whose native library load is skipped. Each test opens stores through open, which
 * records them so the @After hook closes every one. Two-store tests use different names so their
 * files stay apart. The cases cover client edits surviving a reopen and deletes cascading to
 * records and attachments. They also cover sealing and addenda, attachment files, template
 * versions, copying changes and backups between stores, and a recovered draft created once.
 */
package com.valbelio.paperbark.store

import com.valbelio.paperbark.crypto.AndroidCrypto
import com.valbelio.paperbark.crypto.PendingDraft
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.stubs.AndroidKeyStoreProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// DriverFactory is instrumented so that Robolectric turns its System.loadLibrary("sqlcipher") into a no-op.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.valbelio.paperbark.store.DriverFactory"])
class SqlStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val opened = mutableListOf<SqlStore>()

    private fun open(name: String = "paperbark.db"): SqlStore = runBlocking {
        AndroidKeyStoreProvider.install()
        // Both the database name and the attachment folder files-<name> come from name, so opening
        // the same name twice reaches the same data.
        SqlStore.open(DriverFactory(context, name), File(context.filesDir, "files-$name").path).also { opened += it }
    }

    @After
    fun close() {
        opened.forEach { it.tryClose() }
    }

    @Test
    fun clientIsAddedEditedAndDeletedWithItsRecordsAndAttachments() = runBlocking {
        val store = open()
        val client = Client(id = newId(), firstName = "Ada", surname = "Lane")
        store.upsert(client)
        store.upsert(client.copy(surname = "Moss"))
        // Closing and reopening under the same name shows the second upsert replaced the first in
        // the database file, not only in memory.
        assertTrue(store.tryClose())

        val reopened = open()
        assertEquals("Moss", reopened.client(client.id)?.surname)
        val record = reopened.newRecord(client.id, reopened.currentTemplates().first())
        reopened.upsert(record)
        val attachment = reopened.addAttachment(byteArrayOf(1, 2), "scan.pdf", "application/pdf", client.id, record.id)
        // Deleting the client takes its records, attachment rows and attachment bytes with it; the
        // record leaves behind a version marked deleted instead of vanishing.
        reopened.deleteClient(client.id)

        assertNull(reopened.client(client.id))
        assertTrue(reopened.records(client.id).isEmpty() && reopened.attachments(client.id).isEmpty())
        assertNull(reopened.attachmentBytes(attachment))
        assertTrue(reopened.version("record", record.id)!!.deleted)
    }

    @Test
    fun recordFromCurrentTemplateIsSealedAndTakesAnAddendum() = runBlocking {
        val store = open()
        val client = Client(id = newId(), firstName = "Ada").also { store.upsert(it) }
        val template = store.currentTemplates().first()
        val record = store.newRecord(client.id, template).also { store.upsert(it) }
        store.updateRecord(record.id) { it.sealed() }

        // Even an update that returns the record unchanged throws IllegalStateException once the
        // record is sealed.
        assertThrows(IllegalStateException::class.java) { runBlocking { store.updateRecord(record.id) { it } } }
        val addendum = store.record(record.id)!!.addendum(newId(), "Wrong side noted")
        store.upsert(addendum)
        assertEquals(template.version, record.templateVersion)
        assertEquals(listOf(record.id), store.records(client.id).mapNotNull { it.addendumTo })
    }

    @Test
    fun attachmentBytesAreStoredReadBackAndDeleted() = runBlocking {
        val store = open()
        val bytes = "x-ray".encodeToByteArray()
        val attachment = store.addAttachment(bytes, "scan.pdf", "application/pdf", newId(), null)

        // The stored file name passes isStoredName and keeps the original .pdf extension.
        assertTrue(isStoredName(attachment.storedName) && attachment.storedName.endsWith(".pdf"))
        assertEquals("x-ray", store.attachmentBytes(attachment)?.decodeToString())
        store.deleteAttachment(attachment.id)
        assertNull(store.attachmentBytes(attachment))
        assertTrue(store.attachments.value.isEmpty())
    }

    @Test
    fun templateEditPublishesANewVersion() = runBlocking {
        val store = open()
        val template = store.currentTemplates().first()
        // Publishing an edited copy gives version + 1 and makes it current for its kind, while
        // template(id, old version) still returns the unedited original.
        val published = store.publish(template.copy(name = "Edited"))

        assertEquals(template.version + 1, published.version)
        assertEquals("Edited", store.current(template.kind).single { it.id == template.id }.name)
        assertEquals(template, store.template(template.id, template.version))
    }

    @Test
    fun changesMoveFromOneStoreToAnother() = runBlocking {
        val from = open("a.db")
        val to = open("b.db")
        val client = Client(id = newId(), firstName = "Ada")
        from.upsert(client)

        val first = from.snapshotChanges(0)
        // snapshotChanges(0) returns every change after sequence 0 with an upTo mark; the second
        // round starts from that mark, so only the delete is carried over.
        first.changes.forEach { to.takeRemote(it, 0) }
        assertEquals(client, to.client(client.id))
        assertTrue(to.changesSince(0).any { it.kind == "client" && it.id == client.id })

        from.deleteClient(client.id)
        from.snapshotChanges(first.upTo).changes.forEach { to.takeRemote(it, to.latestSeq) }
        assertNull(to.client(client.id))
    }

    @Test
    fun readableBackupRoundTripsAndKeepsExistingRows() = runBlocking {
        val from = open("a.db")
        val client = Client(id = newId(), firstName = "Ada").also { from.upsert(it) }
        val record = from.newRecord(client.id, from.currentTemplates().first()).also { from.upsert(it) }
        val to = open("b.db")
        to.upsert(client.copy(firstName = "Kept"))

        // The backup goes to JSON and back. restore keeps the row the target already had for that
        // client (firstName stays Kept) and adds the record it lacked.
        to.restore(PaperbarkJson.decodeBackup(PaperbarkJson.encodeBackup(from.backup())))
        assertEquals("Kept", to.client(client.id)?.firstName)
        assertEquals(record, to.record(record.id))
    }

    @Test
    fun recoveredDraftIsCreatedOnce() = runBlocking {
        val store = open()
        val client = Client(id = newId()).also { store.upsert(it) }
        val pending = PendingDraft("generation-1", null, store.newRecord(client.id, store.currentTemplates().first()))

        val first = store.tryCreateRecoveredDraft(pending, AndroidCrypto())
        val again = store.tryCreateRecoveredDraft(pending, AndroidCrypto())
        assertEquals(RecoveryCopyStatus.created, first.status)
        assertEquals(RecoveryCopyStatus.alreadyCreated, again.status)
        // The second call finds the first copy: same target id, status alreadyCreated, and still
        // one record, whose id differs from the draft's own id.
        assertEquals(first.targetId, again.targetId)
        assertNotEquals(pending.draft.id, first.targetId)
        assertEquals(1, store.records(client.id).size)
    }
}
