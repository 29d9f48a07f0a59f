/*
 * Holds Argon2id memory (in KiB) and pass counts, and construction rejects anything under 16 MiB
 * or two passes; defaults are 64 MiB, three passes.
 */
package com.valbelio.paperbark.crypto

/**
 * Argon2id cost parameters, with a lower-memory preset in [LOW_MEMORY].
 */
data class KdfParams(
    val memoryKib: Int = 64 * 1024,
    val iterations: Int = 3,
) {
    init {
        require(memoryKib >= 16 * 1024) { "Argon2id below 16 MiB is too weak to protect a password" }
        require(iterations >= 2) { "Argon2id needs at least two passes" }
    }

    companion object {
        /**
         * Trades half the default memory for an extra pass, staying above both floors.
         */
        val LOW_MEMORY = KdfParams(memoryKib = 32 * 1024, iterations = 4)
    }
}
