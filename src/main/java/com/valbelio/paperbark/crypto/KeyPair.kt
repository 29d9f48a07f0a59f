package com.valbelio.paperbark.crypto

/**
 * A key exchange key pair. The public and secret halves are raw 32-byte values.
 */
class KeyPair(
    val publicKey: ByteArray,
    val secretKey: ByteArray,
) {
    /**
     * Only the sizes are checked; the arrays are kept as given, not copied.
     */
    init {
        require(publicKey.size == KX_KEY_SIZE && secretKey.size == KX_KEY_SIZE) { "A key exchange key is 32 bytes" }
    }

    companion object {
        const val KX_KEY_SIZE = 32
    }
}
