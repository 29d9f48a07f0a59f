package com.valbelio.paperbark.crypto

/**
 * Envelope encryption: everything is encrypted under a random data-encryption key (DEK), which is
 * stored wrapped under a password-derived key and, separately, under a recovery key. A password
 * change only re-wraps the DEK under the new password.
 */
class Vault internal constructor(
    private val crypto: CryptoPrimitives,
    private val dek: ByteArray
) {

    /** Encrypts a plaintext with AES-GCM under the DEK with a fresh 12-byte nonce. */
    fun seal(plaintext: ByteArray): Envelope {
        // GCM must never reuse a nonce under one key, so each seal draws a new one and keeps it
        // beside the ciphertext.
        val nonce = crypto.randomBytes(Envelope.IV_SIZE)
        return Envelope(
            iv = nonce.b64(),
            ciphertext = crypto.aesGcmSeal(dek, nonce, plaintext).b64()
        )
    }

    /** The inverse of [seal]; fails when the envelope does not open under the DEK. */
    fun open(envelope: Envelope): ByteArray =
        crypto.openOrThrow(dek, envelope.iv.unb64(), envelope.ciphertext.unb64(), "that record")

    /**
     * A keyed digest of the normalised term, for searching without revealing it. The HMAC key is
     * derived from the DEK.
     */
    fun blindIndex(term: String): String {
        // A key derived from the DEK keeps index digests from being made with the DEK itself; the
        // info string fixes which key results.
        val indexKey = crypto.hkdfSha256(dek, INDEX_INFO, 32)
        // Terms are trimmed and lowercased first, so " Cat" and "cat" give the same index.
        return crypto.hmacSha256(indexKey, normalise(term).encodeToByteArray()).b64Url()
    }

    /** A copy of the data key. */
    fun exportKey(): ByteArray = dek.copyOf()

    /**
     * Re-wraps the data key under a new password with fresh salts: the whole of a password change.
     * The recovery wrapping is kept as given.
     */
    fun rewrap(
        newPassword: String,
        recovery: Envelope,
        kdf: KdfParams = KdfParams()
    ): Pair<VaultRecord, ByteArray> {
        // Distinct salts make kek and authKey unrelated outputs, so the auth key shown at login
        // does not give the key wrapping the DEK.
        val saltKek = crypto.randomBytes(SALT_SIZE)
        val saltAuth = crypto.randomBytes(SALT_SIZE)
        val kek = crypto.argon2id(newPassword, saltKek, kdf.memoryKib, kdf.iterations)
        val authKey = crypto.argon2id(newPassword, saltAuth, kdf.memoryKib, kdf.iterations)
        val record = VaultRecord(
            saltKek = saltKek,
            saltAuth = saltAuth,
            wrappedDek = wrap(crypto, kek, dek),
            wrappedDekRecovery = recovery,
            kdf = kdf
        )
        // The record and the auth key come from the same new salts, so they must be stored
        // together.
        return record to authKey
    }

    companion object {
        /**
         * Changing this changes every blind index, so stored indexes would stop matching.
         */
        private const val INDEX_INFO = "paperbark-index-v2"
        private const val RECOVERY_ALPHABET = "0123456789abcdefghjkmnpqrstvwxyz"
        const val SALT_SIZE = 16

        /** A vault over a copy of a previously exported key. */
        fun fromKey(crypto: CryptoPrimitives, key: ByteArray): Vault {
            require(key.size == Envelope.KEY_SIZE) { "A data key is 32 bytes" }
            // Copied so later changes to the caller's array do not reach the vault.
            return Vault(crypto, key.copyOf())
        }

        /**
         * Creates a vault: generates the DEK, a salt for each of the two password derivations and a
         * recovery key, and wraps the DEK under both the password-derived key and the recovery key.
         */
        fun create(crypto: CryptoPrimitives, password: String, kdf: KdfParams = KdfParams()): VaultSetup {
            val dek = crypto.randomBytes(Envelope.KEY_SIZE)
            val saltKek = crypto.randomBytes(SALT_SIZE)
            val saltAuth = crypto.randomBytes(SALT_SIZE)

            val kek = crypto.argon2id(password, saltKek, kdf.memoryKib, kdf.iterations)
            val authKey = crypto.argon2id(password, saltAuth, kdf.memoryKib, kdf.iterations)

            // Random rather than password-derived, so it opens the vault without the password; it
            // leaves here only as the encoded code.
            val recoveryKey = crypto.randomBytes(32)
            val record = VaultRecord(
                saltKek = saltKek,
                saltAuth = saltAuth,
                wrappedDek = wrap(crypto, kek, dek),
                wrappedDekRecovery = wrap(crypto, recoveryKey, dek),
                kdf = kdf
            )
            return VaultSetup(record, authKey, encodeRecovery(recoveryKey), Vault(crypto, dek))
        }

        /** Unlocks the vault with the password; fails when the password is wrong. */
        fun unlock(crypto: CryptoPrimitives, password: String, record: VaultRecord): Vault {
            // Uses the parameters stored in the record, so changing the KdfParams defaults does
            // not lock out existing vaults.
            val kek = crypto.argon2id(password, record.saltKek, record.kdf.memoryKib, record.kdf.iterations)
            return Vault(crypto, unwrap(crypto, kek, record.wrappedDek))
        }

        /** Unlocks with a recovery code; fails when it is wrong. */
        fun unlockWithRecoveryCode(crypto: CryptoPrimitives, code: String, record: VaultRecord): Vault =
            Vault(crypto, unwrap(crypto, decodeRecovery(code), record.wrappedDekRecovery))

        /** The auth key a login presents, derived from the password under its own salt. */
        fun authKey(crypto: CryptoPrimitives, password: String, record: VaultRecord): ByteArray =
            crypto.argon2id(password, record.saltAuth, record.kdf.memoryKib, record.kdf.iterations)

        private fun wrap(crypto: CryptoPrimitives, key: ByteArray, dek: ByteArray): Envelope {
            val nonce = crypto.randomBytes(Envelope.IV_SIZE)
            return Envelope(
                iv = nonce.b64(),
                ciphertext = crypto.aesGcmSeal(key, nonce, dek).b64()
            )
        }

        private fun unwrap(crypto: CryptoPrimitives, key: ByteArray, wrapped: Envelope): ByteArray =
            crypto.openOrThrow(key, wrapped.iv.unb64(), wrapped.ciphertext.unb64(), "the vault")

        // 32 bytes in, 52 characters out, in groups of five. The alphabet leaves out i, l, o and u;
        // decoding reads i and l as 1 and o as 0.
        internal fun encodeRecovery(key: ByteArray): String {
            require(key.size == 32)
            val out = StringBuilder()
            var buffer = 0L
            var bits = 0
            for (byte in key) {
                buffer = (buffer shl 8) or (byte.toLong() and 0xFF)
                bits += 8
                while (bits >= 5) {
                    bits -= 5
                    out.append(RECOVERY_ALPHABET[((buffer shr bits) and 0x1F).toInt()])
                }
            }
            // 256 bits make 51 full characters plus 1 bit, padded with four zero bits into a 52nd.
            if (bits > 0) out.append(RECOVERY_ALPHABET[((buffer shl (5 - bits)) and 0x1F).toInt()])
            // 52 characters become ten groups of five and one of two.
            return out.chunked(5).joinToString("-")
        }

        internal fun decodeRecovery(code: String): ByteArray {
            val clean = buildString {
                for (c in code.lowercase()) {
                    val mapped = when (c) {
                        'o' -> '0'; 'i', 'l' -> '1'; else -> c
                    }
                    // Hyphens, spaces and anything else outside the alphabet are dropped;
                    // uppercase input is accepted.
                    if (mapped in RECOVERY_ALPHABET) append(mapped)
                }
            }
            require(clean.length >= 52) { "That recovery code is too short" }
            val out = ByteArray(32)
            var buffer = 0L
            var bits = 0
            var written = 0
            for (c in clean) {
                buffer = (buffer shl 5) or RECOVERY_ALPHABET.indexOf(c).toLong()
                bits += 5
                // Stopping at 32 bytes discards the four padding bits and any extra characters.
                if (bits >= 8 && written < out.size) {
                    bits -= 8
                    out[written++] = ((buffer shr bits) and 0xFF).toByte()
                }
            }
            require(written == 32) { "That recovery code is not complete" }
            return out
        }

        private fun normalise(term: String): String = term.trim().lowercase()
    }
}
