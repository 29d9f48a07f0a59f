package com.valbelio.paperbark.android.core

import java.io.File
import java.io.FileOutputStream

/**
 * Persist via write-to-temp then atomic rename so a crash mid-write
 * can never leave a truncated/corrupt checkpoint behind.
 */
internal fun File.writeAtomically(bytes: ByteArray) {
    // The temp file sits beside the target so the rename stays within one directory.
    val tmp = File(parentFile, "$name.part")
    FileOutputStream(tmp).use { stream ->
        stream.write(bytes)
        // Flush to disk before the rename, so the new name never points at unwritten bytes.
        stream.fd.sync()
    }
    // `File.renameTo` overwrites on Linux when the destination exists.
    if (!tmp.renameTo(this)) {
        error("Could not save unfinished changes.")
    }
}
