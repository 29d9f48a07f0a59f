package com.valbelio.paperbark.sync

import kotlinx.serialization.Serializable

/** Key-derivation parameters as the API sends them back. */
@Serializable
data class KdfWire(val memoryKib: Int, val iterations: Int)
