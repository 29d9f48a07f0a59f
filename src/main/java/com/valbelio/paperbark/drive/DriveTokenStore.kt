package com.valbelio.paperbark.drive

import com.valbelio.paperbark.crypto.Envelope
import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.store.paperbarkJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Keeps the drive connections, refresh tokens included, sealed by the vault.
 */
class DriveTokenStore(private val vault: Vault) {

    fun seal(connections: List<DriveConnection>): Envelope =
        vault.seal(paperbarkJson.encodeToString(connections).encodeToByteArray())

    /** Empty when nothing is connected or the envelope cannot be opened or read. */
    fun open(envelope: Envelope?): List<DriveConnection> {
        if (envelope == null) return emptyList()
        return try {
            paperbarkJson.decodeFromString<List<DriveConnection>>(
                vault.open(envelope).decodeToString(),
            )
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** One drive per provider: reconnecting replaces, it does not duplicate. */
    fun with(existing: List<DriveConnection>, connection: DriveConnection): List<DriveConnection> =
        existing.filterNot { it.provider == connection.provider } + connection

    fun without(existing: List<DriveConnection>, provider: DriveProvider): List<DriveConnection> =
        existing.filterNot { it.provider == provider }
}
