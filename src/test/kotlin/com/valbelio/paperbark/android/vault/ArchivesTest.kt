/*
 * Sets a vault password, then writes an archive of a one-client, one-record store into the
 * session's backups folder. It checks that the zip carries a non-empty decrypt.html and opens with
 * the password to the same client and record. Archives.newest and isOverdue are checked both
 * before and after the write.
 */
package com.valbelio.paperbark.android.vault

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import com.valbelio.paperbark.archive.ArchiveRestore
import com.valbelio.paperbark.crypto.AndroidCrypto
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.store.MemoryStore
import com.valbelio.paperbark.store.newId
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArchivesTest {
    @Test
    fun backupOfAnUnlockedVaultCarriesItsDecryptorAndOpensWithThePassword() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val session = VaultSession(context)
        SetPasswordSubmit(session, mutableStateOf("correct horse battery"), mutableStateOf(null), mutableStateOf(true)).run()
        val store = MemoryStore(Files.createTempDirectory("attachments").toString())
        val client = Client(id = newId(), firstName = "Ada").also { store.upsert(it) }
        val record = store.newRecord(client.id, store.currentTemplates().first()).also { store.upsert(it) }
        // Before any write, whatever newest finds in the backups folder counts as overdue.
        assertTrue(Archives.isOverdue(Archives.newest(session.backupsDir)))

        val written = Archives(context).write(store, session)
        assertEquals(session.backupsDir, written.file.parentFile)
        assertEquals(1 to 1, written.clients to written.records)
        ZipFile(written.file).use { zip -> assertTrue(zip.getEntry("decrypt.html").size > 0) }
        // Reading uses a fresh AndroidCrypto and the password alone, independent of the session
        // that wrote the file.
        val restored = ArchiveRestore(AndroidCrypto()).read(written.file.readBytes(), "correct horse battery")
        assertEquals(listOf(client), restored.clients)
        assertEquals(listOf(record), restored.records)
        assertEquals(written.file, Archives.newest(session.backupsDir))
        assertFalse(Archives.isOverdue(written.file))
    }
}
