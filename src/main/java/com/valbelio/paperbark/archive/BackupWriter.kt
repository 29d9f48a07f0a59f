package com.valbelio.paperbark.archive

import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.Vault

/**
 * Turns an [Archive] into the bytes of a backup, and checks a written backup can
 * be read back.
 */
class BackupWriter(private val crypto: CryptoPrimitives) {

    /**
     * Refuses an empty decryptor rather than writing an archive nothing can open,
     * and hands back the bytes for whoever saves them.
     */
    fun bytes(archive: Archive, decryptorHtml: ByteArray): ByteArray {
        // This throws IllegalArgumentException, so no bytes come back when the decryptor is empty.
        require(decryptorHtml.isNotEmpty()) {
            "This build has no decryptor bundled, so it must not write archives"
        }
        return ArchiveZip.write(archive, decryptorHtml)
    }

    /**
     * Checks that the archive carries its decryptor and that [vault] can read it,
     * and reports how many clients and records it holds.
     */
    fun verify(zipBytes: ByteArray, vault: Vault): BackupCheck {
        val archive = ArchiveZip.read(zipBytes)
        // This runs before any decryption, so a backup the vault could read still fails here if
        // its decryptor is missing.
        require(ArchiveZip.DECRYPTOR_NAME in archive) { "That archive has no decryptor in it" }
        val read = ArchiveRestore(crypto).readWithVault(zipBytes, vault)
        return BackupCheck(clients = read.clients.size, records = read.records.size)
    }
}
