package com.valbelio.paperbark.crypto

/**
 * The stored key material of a vault.
 *
 * @property saltKek The salt of the password's key-encryption-key derivation.
 * @property saltAuth The salt of the auth-key derivation.
 * @property wrappedDek The data key wrapped under the password-derived key.
 * @property wrappedDekRecovery The data key wrapped under the recovery key.
 * @property kdf The parameters the record was derived under, so unlock uses the same ones.
 */
data class VaultRecord(
    val saltKek: ByteArray,
    val saltAuth: ByteArray,
    val wrappedDek: Envelope,
    val wrappedDekRecovery: Envelope,
    val kdf: KdfParams
) {
    // Array fields need content comparison for == to mean anything.
    override fun equals(other: Any?): Boolean =
        other is VaultRecord &&
            saltKek.contentEquals(other.saltKek) &&
            saltAuth.contentEquals(other.saltAuth) &&
            wrappedDek == other.wrappedDek &&
            wrappedDekRecovery == other.wrappedDekRecovery &&
            kdf == other.kdf

    /**
     * Hashes only saltKek and wrappedDek, a subset of what equals compares, so equal records still
     * hash equal; the salt is hashed by content to match contentEquals.
     */
    override fun hashCode(): Int = 31 * saltKek.contentHashCode() + wrappedDek.hashCode()
}
