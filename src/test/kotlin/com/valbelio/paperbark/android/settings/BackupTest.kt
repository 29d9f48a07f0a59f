/*
 * Checks the backup round trip and the zip reader's refusals. The first test exports a store
 * holding one client and one attachment and restores that copy into a fresh store. The second
 * builds small zips in memory and feeds them to Backup.readZip with a scratch directory.
 */
package com.valbelio.paperbark.android.settings

import android.net.Uri
import android.content.Context
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.store.MemoryStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Each call makes a new temporary attachment directory, so the source and target stores in a
     * test never share attachment files.
     */
    private fun store() = MemoryStore(Files.createTempDirectory("attachments").toString(), seedTemplates = false)

    @Test
    fun readableCopyRestoresClientsAndAttachmentsIntoAnotherStore() = runBlocking {
        val source = store()
        source.upsert(Client(id = "c1", firstName = "Ada", surname = "Lee"))
        source.addAttachment("scan".toByteArray(), "scan.txt", "text/plain", "c1", null)

        val copy = Backup.export(context, source)
        val target = store()
        val message = Backup.restore(context, target, Uri.fromFile(copy))

        // The restore message is also the assertion text, so a failed run shows what restore
        // reported.
        assertTrue(message, message.startsWith("Imported 1 clients"))
        assertEquals("Ada Lee", target.client("c1")?.fullName)
        // single() fails unless exactly one attachment came across, and its bytes must match the
        // ones added to the source.
        val attachment = target.attachments.value.single()
        assertArrayEquals("scan".toByteArray(), target.attachmentBytes(attachment))
    }

    @Test
    fun zipWithDuplicateUnsafeOrUnexpectedEntriesIsRefused() {
        fun zip(vararg names: String): ByteArrayInputStream {
            val bytes = ByteArrayOutputStream()
            ZipOutputStream(bytes).use { out ->
                names.forEach { out.putNextEntry(ZipEntry(it)); out.write("{}".toByteArray()); out.closeEntry() }
            }
            // ZipOutputStream refuses a repeated name, so "#" stands in for the last letter of one
            // and is swapped back in the written bytes.
            return ByteArrayInputStream(String(bytes.toByteArray(), Charsets.ISO_8859_1)
                .replace("backup.jso#", "backup.json").toByteArray(Charsets.ISO_8859_1))
        }
        val scratch = Files.createTempDirectory("scratch").toFile()
        // Three zips give three refusals: a repeated backup.json and an entry climbing out with ..
        // both give IllegalArgumentException, and a zip holding only an unknown name gives
        // IllegalStateException.
        assertThrows(IllegalArgumentException::class.java) { Backup.readZip(zip("backup.json", "backup.jso#"), scratch) }
        assertThrows(IllegalArgumentException::class.java) { Backup.readZip(zip("files/../evil"), scratch) }
        assertThrows(IllegalStateException::class.java) { Backup.readZip(zip("other.txt"), scratch) }
        // The traversal entry would resolve to evil beside the scratch directory, so its absence
        // shows that nothing was written outside scratch before the refusal.
        assertTrue(File(scratch.parentFile, "evil").exists().not())
    }
}
