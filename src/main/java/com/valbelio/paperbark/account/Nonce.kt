package com.valbelio.paperbark.account

import com.valbelio.paperbark.crypto.CryptoPrimitives
import kotlin.io.encoding.Base64

/**
 * A one-time nonce pair: a random URL-safe Base64 raw value (without padding) and the
 * lowercase hex SHA-256 hash of that raw value.
 */
public data class Nonce(val raw: String, val hashed: String) {
    public companion object {
        public fun create(crypto: CryptoPrimitives): Nonce {
            // 32 bytes encode to 44 characters ending in one '='; trimming leaves 43.
            val raw = Base64.UrlSafe.encode(crypto.randomBytes(32)).trimEnd('=')
            // The hash covers the trimmed text, not the random bytes.
            return Nonce(raw, hex(crypto.sha256(raw.encodeToByteArray())))
        }

        private fun hex(bytes: ByteArray): String =
            bytes.joinToString("") { b -> (b.toInt() and 0xFF).toString(16).padStart(2, '0') }
    }
}
