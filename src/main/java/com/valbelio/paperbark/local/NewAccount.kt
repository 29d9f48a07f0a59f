package com.valbelio.paperbark.local

import com.valbelio.paperbark.crypto.Vault

/** The new account and the credentials it would be loaded with. */
data class NewAccount(
    val file: AccountFile,
    val recoveryCode: String,
    val vault: Vault,
    val authKey: ByteArray,
)
