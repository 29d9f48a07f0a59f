/*
 * Rebuilds a vault record from an archive header, decoding its Base64 KEK salt, and supplies
 * Base64 and lowercase hex encoders for byte arrays.
 */
package com.valbelio.paperbark.archive

import com.valbelio.paperbark.crypto.KdfParams
import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.crypto.VaultRecord
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * The header stores no auth salt; saltAuth gets a new 16-byte array.
 */
internal fun ArchiveHeader.toVaultRecord(): VaultRecord = VaultRecord(
    saltKek = kdf.saltKek.unb64(),
    saltAuth = ByteArray(Vault.SALT_SIZE),
    wrappedDek = wrappedDek,
    wrappedDekRecovery = wrappedDekRecovery,
    kdf = KdfParams(kdf.memoryKib, kdf.iterations),
)

@OptIn(ExperimentalEncodingApi::class)
internal fun ByteArray.b64(): String = Base64.encode(this)

/**
 * Base64.decode throws IllegalArgumentException on malformed input, so a corrupt saltKek fails
 * toVaultRecord.
 */
@OptIn(ExperimentalEncodingApi::class)
private fun String.unb64(): ByteArray = Base64.decode(this)

/**
 * Masking to 0..255 makes byte -1 print as "ff", not "-1"; padStart turns 10 into "0a".
 */
internal fun ByteArray.hex(): String =
    joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
