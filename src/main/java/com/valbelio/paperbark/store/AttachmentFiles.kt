package com.valbelio.paperbark.store

import java.io.File

/**
 * Ciphertext blobs are kept as files under [dir] rather than in the database.
 */
class AttachmentFiles(val dir: String) {
    private val root = File(dir).apply { mkdirs() }

    /** Writes to a temp file and renames it into place, falling back to a direct write if the rename fails. */
    fun write(storedName: String, bytes: ByteArray) {
        val partial = File(root, "$storedName.tmp")
        partial.writeBytes(bytes)
        if (!partial.renameTo(File(root, storedName))) File(root, storedName).writeBytes(bytes)
    }

    /**
     * Null when no regular file exists under that name, so a missing blob differs from an empty
     * one.
     */
    fun read(storedName: String): ByteArray? =
        File(root, storedName).takeIf { it.isFile }?.readBytes()

    fun delete(storedName: String) {
        // A missing file is not an error; the delete result is ignored.
        File(root, storedName).delete()
    }

    fun path(storedName: String): String = File(root, storedName).absolutePath
}

/**
 * Whether [name] is an attachment file name as the store makes them: a fresh id (in either case,
 * as another platform may write it), optionally followed by one extension ("<id>.pdf"). A name
 * with a path separator cannot pass, so it never reaches outside the attachment folder.
 */
fun isStoredName(name: String): Boolean = storedNamePattern.matches(name)

private val storedNamePattern =
    Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}(\\.[^./\\\\\\x00-\\x1f]+)?", RegexOption.IGNORE_CASE)
