package com.valbelio.paperbark.android.vault

import android.content.Context
import com.valbelio.paperbark.android.core.RecordEdits
import com.valbelio.paperbark.archive.ArchiveZip
import com.valbelio.paperbark.archive.BackupWriter
import com.valbelio.paperbark.store.PaperbarkStore
import com.valbelio.paperbark.store.StoreCore
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Encrypted backups in the session's Backups folder. Each is a zip sealed under the vault key,
 * whose header carries the password and recovery-code wraps, and which holds its own decryptor,
 * so it opens on any computer. Writing blocks: callers run it off the main thread.
 */
class Archives(private val context: Context) {

    /** A backup that was written and read back: its file and what it holds. */
    class Written(val file: File, val clients: Int, val records: Int)

    /**
     * Seals every client, record, template, snippet and attachment of [store] under the open
     * vault of [session], checks the archive opens again with that vault, then saves it. Nothing
     * is saved when any step throws.
     */
    fun write(store: PaperbarkStore, session: VaultSession): Written {
        val vault = session.vault ?: error("The app is locked")
        // The editing wrapper hands the archive the store its saves go to.
        val persisted = (store as? RecordEdits)?.persistedStore ?: store
        val core = persisted as? StoreCore ?: error("This store cannot write encrypted backups")
        val archive = core.exportArchive(session.crypto, vault, session.vaultRecord(), session.practitioner)
        val writer = BackupWriter(session.crypto)
        val bytes = writer.bytes(archive, decryptor())
        // Read back before it counts as a backup.
        val check = writer.verify(bytes, vault)
        // Named as DriveFolder recognises the app's archives: paperbark-yyyyMMdd-HHmmss.zip.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val file = File(session.backupsDir, "paperbark-$stamp$SUFFIX")
        file.writeAtomically(bytes)
        return Written(file, check.clients, check.records)
    }

    /** The decryptor bundled with the app; empty when this build has none, which refuses the write. */
    private fun decryptor(): ByteArray =
        try {
            context.assets.open(ArchiveZip.DECRYPTOR_NAME).use { it.readBytes() }
        } catch (_: IOException) {
            ByteArray(0)
        }

    companion object {
        private const val SUFFIX = ".zip"

        /** A backup older than this is overdue. */
        private const val OVERDUE_AFTER_MILLIS = 7L * 24 * 60 * 60 * 1000

        /** The most recently written backup in [dir], or null when there is none. */
        fun newest(dir: File): File? =
            dir.listFiles { file -> file.isFile && file.name.endsWith(SUFFIX) }
                ?.maxByOrNull { it.lastModified() }

        /** True when there is no backup, or the newest one is more than a week old. */
        fun isOverdue(newest: File?): Boolean =
            newest == null || System.currentTimeMillis() - newest.lastModified() > OVERDUE_AFTER_MILLIS
    }
}
