package com.valbelio.paperbark.lan

/** A Paperbark instance found on the local network. */
data class NearbyDevice(
    val id: String,
    val name: String,
    val platform: String,
    val host: String,
    val port: Int,
)
