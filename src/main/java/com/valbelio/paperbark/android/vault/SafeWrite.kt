/*
 * Writes data to a ".part" sibling, forces it to storage, then renames it over the target, so the
 * target holds either its old or its new content. moveOnto tries an atomic rename first.
 */
package com.valbelio.paperbark.android.vault

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal fun File.writeAtomically(text: String) {
    writeAtomically(text.encodeToByteArray())
}

internal fun File.writeAtomically(bytes: ByteArray) {
    val temporary = File(parentFile, "$name.part")
    temporary.outputStream().use { output ->
        output.write(bytes)
        output.flush()
        // Syncing before the rename makes sure the bytes are on disk, not just buffered, when the
        // new name appears.
        output.fd.sync()
    }
    temporary.moveOnto(this)
}

@Throws(IOException::class)
internal fun File.moveOnto(destination: File) {
    try {
        Files.move(
            toPath(),
            destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    } catch (_: AtomicMoveNotSupportedException) {
        // The fallback still replaces the destination, but without the atomic guarantee.
        Files.move(toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
