/*
 * Declares the key operations behind client intake. Implementations create a key pair under an
 * alias, decrypt a submission with that alias's key, and remove the alias with delete.
 */
package com.valbelio.paperbark.store

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Key handling for client intake: one key pair per [alias], used to decrypt the submitted envelope.
 */
interface IntakeCrypto {
    fun generateKeyPair(alias: String): String

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun decrypt(alias: String, ephemeralPubKey: String, iv: String, ciphertext: String): String

    fun delete(alias: String)

    companion object {
        // A compile-time constant, readable without an implementation instance.
        const val HKDF_INFO: String = "paperbark-intake-v1"
    }
}
