package com.valbelio.paperbark.lan

import kotlinx.serialization.Serializable

/**
 * A device's identity and credentials.
 *
 * [publicKey] and [secretKey] default to empty while no keypair is set;
 * [hasKeys] is the check that both are present.
 */
@Serializable
data class DeviceIdentity(
    val id: String,
    val name: String = "",
    val platform: String = "",
    val publicKey: String = "",
    val secretKey: String = "",
) {
    /**
     * A keypair with only one half set still reports false; both fields must be non-empty.
     */
    val hasKeys: Boolean get() = publicKey.isNotEmpty() && secretKey.isNotEmpty()
}
