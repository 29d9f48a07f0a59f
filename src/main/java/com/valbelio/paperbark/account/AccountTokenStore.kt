package com.valbelio.paperbark.account

import com.valbelio.paperbark.crypto.Envelope
import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.store.paperbarkJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Seals [AccountCredentials] for disk with the [Vault] and opens them again.
 */
class AccountTokenStore(
    private val vault: Vault,
) {
    /** Seals [credentials] for disk. */
    fun seal(credentials: AccountCredentials): Envelope =
        vault.seal(paperbarkJson.encodeToString(credentials).encodeToByteArray())

    /** Opens a stored record, or null on any corruption, wrong key, or absence. */
    fun open(envelope: Envelope?): AccountCredentials? {
        if (envelope == null) return null
        // Any exception from opening or decoding becomes null, including a JSON shape mismatch.
        // Callers therefore treat a bad record the same as no record.
        return try {
            paperbarkJson.decodeFromString<AccountCredentials>(vault.open(envelope).decodeToString())
        } catch (e: Exception) {
            null
        }
    }
}
