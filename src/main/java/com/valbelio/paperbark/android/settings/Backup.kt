/*
 * Packages the store into a shareable zip and restores it from either a zip or a bare JSON file.
 * Export writes backup.json followed by each attachment under files/ into a cache file, which is
 * deleted if any step fails. Restore sniffs the format, extracts attachments into a scratch
 * directory through readZip, checks the archive, then restores records before attachments.
 * readBounded and copyBounded cap every read so that oversized input throws instead of filling
 * memory or disk. Restore turns any failure other than cancellation into a message string.
 */
package com.valbelio.paperbark.android.settings

import android.content.Context
import android.net.Uri
import com.valbelio.paperbark.diagnostics.Diagnostics
import com.valbelio.paperbark.domain.BackupArchive
import com.valbelio.paperbark.store.PaperbarkJson
import com.valbelio.paperbark.store.PaperbarkStore
import com.valbelio.paperbark.store.isStoredName
import com.valbelio.paperbark.store.newId
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Backup {
    /** Writes a complete user-readable zip package and returns the temporary share file. */
    suspend fun export(context: Context, store: PaperbarkStore): File = withContext(Dispatchers.IO) {
        // Refuses to export if the store reports any row it could not read, so a share file never
        // silently leaves records out.
        check(store.unreadableRows == 0) { "Some records could not be read. The copy was not completed." }
        val archive = store.backup()
        val directory = File(context.cacheDir, "share").apply { mkdirs() }
        // A fresh id in the name keeps repeated exports from overwriting each other in the shared
        // cache folder.
        val output = File(directory, "Paperbark-readable-${newId()}.zip")
        try {
            ZipOutputStream(output.outputStream().buffered()).use { zip ->
                zip.putNextEntry(ZipEntry("backup.json"))
                zip.write(PaperbarkJson.encodeBackup(archive).toByteArray())
                zip.closeEntry()
                for (attachment in archive.attachments) {
                    // The stored name becomes a zip path, and readZip applies the same
                    // isStoredName check, so export and import accept the same names.
                    require(isStoredName(attachment.storedName))
                    val file = File(checkNotNull(store.attachmentPath(attachment)) { "An attachment is unavailable. The copy was not completed." })
                    check(file.isFile) { "An attachment is unavailable. The copy was not completed." }
                    zip.putNextEntry(ZipEntry("files/${attachment.storedName}"))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            output
        } catch (error: Throwable) {
            // Catching Throwable, cancellation included, removes the partial zip before
            // rethrowing, so callers only ever receive a finished file.
            output.delete()
            throw error
        }
    }

    suspend fun restore(context: Context, store: PaperbarkStore, uri: Uri): String = withContext(Dispatchers.IO) {
        val span = Diagnostics.begin("backup_restore")
        // This per-call temporary directory holds extracted attachments and is removed in the
        // finally block whether the restore succeeds or fails.
        val scratch = Files.createTempDirectory(context.cacheDir.toPath(), "restore-").toFile()
        try {
            val archive = context.contentResolver.openInputStream(uri)
                ?.buffered()
                ?.use { input ->
                    // Zip archives start with the "PK" signature; anything else is treated as plain JSON.
                    input.mark(2)
                    // The && short-circuits, so a first byte other than 0x50 stops after one read;
                    // reset rewinds the stream either way before parsing.
                    val isZip = input.read() == 0x50 && input.read() == 0x4B
                    input.reset()
                    if (isZip) readZip(input, scratch)
                    else decode(readBounded(input, MAX_METADATA))
                } ?: error("That file could not be opened.")
            // Duplicate ids or stored names throw here, before the store is touched, and end as
            // the failure message.
            require(archive.attachments.map { it.id }.toSet().size == archive.attachments.size)
            require(archive.attachments.map { it.storedName }.toSet().size == archive.attachments.size)
            for (attachment in archive.attachments) {
                require(isStoredName(attachment.storedName)) { "An attachment has an invalid file name." }
                // A plain JSON backup extracts nothing into scratch, so it passes this check only
                // when it lists no attachments.
                check(File(scratch, attachment.storedName).isFile) { "The backup is missing an attachment. Nothing was restored." }
            }

            // Clients and records go in first with attachments stripped, and attachments follow
            // one at a time below.
            store.restore(archive.copy(attachments = emptyList()))
            for (attachment in archive.attachments) {
                // An attachment whose id already exists in the store is skipped; the others are
                // stored under a new id with their extracted bytes.
                if (store.attachments.value.any { it.id == attachment.id }) continue
                store.restoreAttachment(attachment.copy(id = newId()), File(scratch, attachment.storedName).readBytes())
            }
            span.finish("ok")
            "Imported ${archive.clients.size} clients and ${archive.records.size} records; existing entries were kept."
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being reported as a
            // failed restore.
            throw error
        } catch (_: Exception) {
            span.finish("error")
            "The backup could not be fully restored. Check the file and try again; existing records are kept."
        } finally {
            scratch.deleteRecursively()
        }
    }

    internal fun readZip(input: InputStream, scratch: File): BackupArchive {
        var metadata: ByteArray? = null
        var total = 0L
        val seen = mutableSetOf<String>()
        ZipInputStream(input).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // Any repeated entry name is rejected, so a second backup.json or a duplicate
                // attachment cannot replace an earlier one.
                require(seen.add(entry.name)) { "Duplicate archive entry" }
                when {
                    entry.name == "backup.json" && !entry.isDirectory -> {
                        metadata = readBounded(zip, MAX_METADATA)
                        total += metadata.size
                    }
                    entry.name == "files/" && entry.isDirectory -> Unit
                    entry.name.startsWith("files/") && !entry.isDirectory -> {
                        val name = entry.name.removePrefix("files/")
                        require(isStoredName(name)) { "Invalid attachment path" }
                        // The budget passed down is what remains of MAX_IMPORT. With 500 MiB
                        // already counted, this file may add at most 12 MiB before copyBounded
                        // throws.
                        total += scratch.resolve(name).outputStream().use { output ->
                            copyBounded(zip, output, MAX_IMPORT - total)
                        }
                    }
                    else -> error("Unexpected backup entry")
                }
                // The total includes the metadata bytes, so backup.json and all files share the
                // one 512 MiB limit.
                require(total <= MAX_IMPORT) { "This backup is too large to import on this device." }
                zip.closeEntry()
            }
        }
        // Fails when the zip had no backup.json entry, even if attachments were extracted.
        return decode(checkNotNull(metadata) { "The backup has no record data." })
    }

    /**
     * Malformed UTF-8 throws instead of being replaced, so a corrupt file fails before JSON
     * parsing starts.
     */
    internal fun decode(bytes: ByteArray): BackupArchive =
        PaperbarkJson.decodeBackup(bytes.decodeToString(throwOnInvalidSequence = true))

    /**
     * Buffers the whole stream in memory up to limit bytes; going past the limit throws from
     * copyBounded.
     */
    internal fun readBounded(input: InputStream, limit: Long): ByteArray =
        ByteArrayOutputStream().use { output -> copyBounded(input, output, limit); output.toByteArray() }

    private fun copyBounded(input: InputStream, output: OutputStream, remaining: Long): Long {
        var total = 0L
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val count = input.read(buffer)
            // Returns the byte count at end of stream, which readZip adds to its running total.
            if (count < 0) return total
            total += count
            // The check runs before the write, so a chunk that crosses the limit is never written
            // and output holds at most remaining bytes.
            require(total <= remaining) { "This backup is too large to import on this device." }
            output.write(buffer, 0, count)
        }
    }

    private const val MAX_METADATA = 32L * 1024 * 1024
    private const val MAX_IMPORT = 512L * 1024 * 1024
}
