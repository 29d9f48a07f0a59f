package com.valbelio.paperbark.store

import kotlinx.serialization.json.Json

val paperbarkJson = Json {
    // Every property is written, including default-valued ones.
    encodeDefaults = true
    // Keys the model doesn't declare are skipped instead of failing the decode.
    ignoreUnknownKeys = true
    // Discriminator for sealed class hierarchies.
    classDiscriminator = "type"
}
