/*
 * Encrypts and decrypts byte arrays with AES-GCM. encrypt picks a fresh 12-byte IV and returns it
 * alongside the ciphertext in Sealed, and decrypt needs that same key and IV back. Both go through
 * one private cipher builder, and the Base64 helpers turn IVs and ciphertexts into strings.
 */
package com.valbelio.paperbark.android.security

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM helpers: a 256-bit key, a random 12-byte IV per message and a
 * 128-bit authentication tag.
 */
internal object AesGcm {
    fun randomKey(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }

    class Sealed(val iv: ByteArray, val ciphertext: ByteArray)

    /**
     * The doFinal output carries the 16-byte tag after the encrypted bytes, so a 10-byte plaintext
     * yields 26 bytes of ciphertext.
     */
    fun encrypt(key: ByteArray, plaintext: ByteArray): Sealed {
        require(key.size == 32)
        /**
         * A random IV per call avoids reusing an IV under one key, which in GCM exposes plaintext
         * and allows forged tags.
         */
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val ct = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plaintext)
        return Sealed(iv, ct)
    }

    /** Throws on authentication failure (tamper). */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Key size is not checked here, and doFinal verifies the tag before it returns any plaintext.
     */
    fun decrypt(key: ByteArray, iv: ByteArray, ciphertext: ByteArray): ByteArray =
        cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(ciphertext)

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class,
    )
    private fun cipher(mode: Int, key: ByteArray, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        }

    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    /**
     * Throws IllegalArgumentException on text that is not valid standard Base64.
     */
    fun fromB64(s: String): ByteArray = Base64.getDecoder().decode(s)
}
