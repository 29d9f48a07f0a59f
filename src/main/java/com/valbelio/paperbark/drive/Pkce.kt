/*
 * Generates PKCE S256 values: a random 32-byte verifier, its SHA-256 challenge and a 16-byte CSRF
 * state, each Base64url-encoded without padding.
 */
package com.valbelio.paperbark.drive

import com.valbelio.paperbark.crypto.CryptoPrimitives
import kotlin.io.encoding.Base64

/**
 * PKCE, per RFC 7636.
 */
public data class Pkce(
    public val verifier: String,
    public val challenge: String,
    public val state: String,
) {
    public val method: String get() = "S256"

    public companion object {
        /** A fresh verifier, challenge, and CSRF state. */
        public fun create(crypto: CryptoPrimitives): Pkce {
            // 32 random bytes give a 43-character verifier once the single '=' is trimmed.
            val verifier = urlSafe(crypto.randomBytes(32))
            return Pkce(
                verifier = verifier,
                challenge = urlSafe(crypto.sha256(verifier.encodeToByteArray())),
                state = urlSafe(crypto.randomBytes(16)),
            )
        }

        private fun urlSafe(bytes: ByteArray): String =
            Base64.UrlSafe.encode(bytes).trimEnd('=')
    }
}
