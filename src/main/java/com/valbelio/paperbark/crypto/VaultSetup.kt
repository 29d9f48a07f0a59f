package com.valbelio.paperbark.crypto

/** What a setup produces: the record to persist, the auth key, the recovery code and the vault. */
data class VaultSetup(
    val record: VaultRecord,
    val authKey: ByteArray,
    val recoveryCode: String,
    val vault: Vault
)
