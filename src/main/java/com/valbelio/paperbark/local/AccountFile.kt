package com.valbelio.paperbark.local

import com.valbelio.paperbark.crypto.Envelope
import kotlinx.serialization.Serializable

/**
 * The persisted account record: the password-wrapped key envelopes plus the KDF salts and costs.
 * The DEK itself never appears here. Binary fields are base64 text so the whole record is one
 * JSON blob; keep field names stable.
 */
@Serializable
data class AccountFile(
    /** Format version. */
    val version: Int = AccountFile.VERSION,
    // Plaintext account details. Default "" keeps a file without them decodable.
    val email: String = "",
    val practitioner: String = "",
    val saltKek: String,
    val saltAuth: String,
    val memoryKib: Int,
    val iterations: Int,
    val wrappedDek: Envelope,
    val wrappedDekRecovery: Envelope,
) {
    /**
     * Only applied as the default for new records; decode never checks it, so a stored file with
     * any version number still decodes.
     */
    companion object {
        const val VERSION = 1
    }
}
