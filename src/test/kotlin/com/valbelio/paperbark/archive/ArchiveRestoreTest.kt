/*
 * Builds an encrypted archive from a store holding one client, one record and one attachment, and
 * wraps it in a zip with BackupWriter. It opens the zip with both the password and the recovery
 * code. It then restores it into a second store that already holds that client under another first
 * name.
 */
package com.valbelio.paperbark.archive

import com.valbelio.paperbark.crypto.AndroidCrypto
import com.valbelio.paperbark.crypto.CannotOpenException
import com.valbelio.paperbark.crypto.KdfParams
import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.store.MemoryStore
import com.valbelio.paperbark.store.newId
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArchiveRestoreTest {
    private val crypto = AndroidCrypto()
    private fun store() = MemoryStore(Files.createTempDirectory("attachments").toString())

    @Test
    fun archiveIsReadWithPasswordOrRecoveryCodeAndMergedWithoutOverwriting() = runBlocking {
        // The KDF runs with 16 * 1024 KiB, which is 16 MiB, and 2 iterations.
        val setup = Vault.create(crypto, "correct horse", KdfParams(memoryKib = 16 * 1024, iterations = 2))
        val from = store()
        val client = Client(id = newId(), firstName = "Ada").also { from.upsert(it) }
        val record = from.newRecord(client.id, from.currentTemplates().first()).also { from.upsert(it) }
        from.addAttachment("scan".encodeToByteArray(), "scan.png", "image/png", client.id, record.id)
        val archive = from.exportArchive(crypto, setup.vault, setup.record, "Dr Lane")
        val zip = BackupWriter(crypto).bytes(archive, "<html></html>".encodeToByteArray())

        val restore = ArchiveRestore(crypto)
        val byCode = restore.readWithRecoveryCode(zip, setup.recoveryCode)
        val restored = restore.read(zip, "correct horse")
        assertEquals(byCode.records, restored.records)
        assertThrows(CannotOpenException::class.java) { restore.read(zip, "wrong") }

        val to = store()
        to.upsert(client.copy(firstName = "Kept"))
        val result = restore.into(to, restored)
        // The existing client keeps its Kept name, because restore adds what is missing and skips
        // what is already there.
        assertEquals("Kept", to.client(client.id)?.firstName)
        assertEquals(record, to.record(record.id))
        assertEquals("scan", to.attachmentBytes(to.attachments.value.single())?.decodeToString())
        // skipped counts every restored template as well as the one clashing client, so
        // subtracting the template count leaves 1.
        assertEquals(1, result.skipped - restored.templates.size)
        assertEquals("Dr Lane", restored.practitioner)
    }
}
