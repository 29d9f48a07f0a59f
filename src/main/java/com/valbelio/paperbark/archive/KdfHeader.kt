package com.valbelio.paperbark.archive

import kotlinx.serialization.Serializable

/**
 * The header the decryptor needs to turn its password back into the key.
 *
 * The salt and cost are recorded with the archive; only the algorithm,
 * parallelism and key length have defaults.
 */
@Serializable
data class KdfHeader(
    val algorithm: String = "argon2id",
    val saltKek: String,
    val memoryKib: Int,
    val iterations: Int,
    val parallelism: Int = 1,
    val keyBytes: Int = 32,
)
