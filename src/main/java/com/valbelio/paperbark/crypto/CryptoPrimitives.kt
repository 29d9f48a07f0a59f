package com.valbelio.paperbark.crypto

/**
 * The cryptographic primitives the app is built on. Keys, salts and nonces are raw bytes; see
 * [CryptoVectors] for the fixed results an implementation must give.
 */
interface CryptoPrimitives {
    /** [size] bytes from a cryptographically secure source. */
    fun randomBytes(size: Int): ByteArray

    fun sha256(data: ByteArray): ByteArray

    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray

    /** HKDF-SHA256 with an empty salt and [info] as UTF-8. */
    fun hkdfSha256(ikm: ByteArray, info: String, length: Int = 32): ByteArray

    /** AES-256-GCM with a 12-byte [iv]; returns the ciphertext followed by the 16-byte tag. */
    fun aesGcmSeal(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray

    /** The inverse of [aesGcmSeal]; null when the tag does not verify. */
    fun aesGcmOpen(key: ByteArray, iv: ByteArray, sealed: ByteArray): ByteArray?

    /** Argon2id with parallelism 1 and a 32-byte output; [memoryKib] is in KiB. */
    fun argon2id(password: String, salt: ByteArray, memoryKib: Int, iterations: Int): ByteArray

    /** A fresh X25519 key pair. */
    fun kxKeyPair(): KeyPair

    /**
     * Session keys for the client side of a key exchange with a server whose public key is
     * [theirPublic]. The client's rx is the server's tx and the other way round.
     */
    fun kxClientSessionKeys(ours: KeyPair, theirPublic: ByteArray): SessionKeys

    /** Session keys for the server side; see [kxClientSessionKeys]. */
    fun kxServerSessionKeys(ours: KeyPair, theirPublic: ByteArray): SessionKeys
}
