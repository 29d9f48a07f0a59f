package com.valbelio.paperbark.archive

import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.crypto.VaultRecord
import kotlin.time.Clock
import kotlin.time.Instant

/** Builds and opens archives. No file access here: the vault unlock is the caller's, and the bytes
 *  in and out are the platform's. */
class ArchiveWriter(private val crypto: CryptoPrimitives) {

    /**
     * Seal [files] into an archive. [record] must be the record the caller's vault unlocked from,
     * because the archive carries that record's key wrap verbatim. This step allocates no key
     * material of its own.
     */
    fun write(
        vault: Vault,
        record: VaultRecord,
        practitioner: String,
        files: List<Pair<String, ByteArray>>,
        counts: ArchiveCounts = ArchiveCounts.of(files),
        at: Instant = Clock.System.now(),
    ): Archive {
        // Stored file names are 16 random bytes as hex, 32 characters plus ".bin", so they say
        // nothing about the entry's own name.
        val entries = files.map { (name, data) ->
            ArchiveEntry(
                name = "${crypto.randomBytes(16).hex()}.bin",
                kind = name,
                envelope = vault.seal(data),
            )
        }
        // The summary is sealed like the entries, so it can only be read after one of the open
        // calls has succeeded.
        val summary = ArchiveSummary(
            clients = counts.clients,
            records = counts.records,
            attachments = counts.attachments,
            practitioner = practitioner,
            exportedAt = at.toString(),
        )
        // The header copies the record's salt, KDF cost and both wrapped keys, so open and
        // openWithRecoveryCode can rebuild the record from the header alone.
        val header = ArchiveHeader(
            createdAt = at,
            kdf = KdfHeader(
                saltKek = record.saltKek.b64(),
                memoryKib = record.kdf.memoryKib,
                iterations = record.kdf.iterations,
            ),
            wrappedDek = record.wrappedDek,
            wrappedDekRecovery = record.wrappedDekRecovery,
            summary = vault.seal(Archive.json.encodeToString(ArchiveSummary.serializer(), summary).encodeToByteArray()),
        )
        return Archive(header, entries)
    }

    fun open(header: ArchiveHeader, password: String): Vault =
        Vault.unlock(crypto, password, header.toVaultRecord())

    fun openWithRecoveryCode(header: ArchiveHeader, code: String): Vault =
        Vault.unlockWithRecoveryCode(crypto, code, header.toVaultRecord())

    fun summary(vault: Vault, header: ArchiveHeader): ArchiveSummary =
        Archive.json.decodeFromString(
            ArchiveSummary.serializer(),
            vault.open(header.summary).decodeToString(),
        )

    fun read(vault: Vault, entry: ArchiveEntry): ByteArray = vault.open(entry.envelope)
}
