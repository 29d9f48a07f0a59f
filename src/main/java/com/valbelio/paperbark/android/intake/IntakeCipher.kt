/*
 * Both ends of the scheme described below: generate makes a recipient key pair, encrypt uses a
 * fresh ephemeral key and IV for each message, and decrypt pairs the recipient's private key with
 * the ephemeral public key; sessionKey yields the same AES key either way because X25519 gives one
 * shared secret for both pairings.
 */
package com.valbelio.paperbark.android.intake

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * X25519 ECIES:
 * shared = X25519(ourPriv, ephemeralPub); key = HKDF-SHA256(shared, salt=null, info="paperbark-intake-v1");
 * AES-256-GCM(key, iv, plaintext) -> ciphertext‖tag.
 */
object IntakeCipher {

    /**
     * Both arrays hold raw 32-byte X25519 encodings.
     */
    class KeyPair(val privateKey: ByteArray, val publicKey: ByteArray)

    fun generate(): KeyPair {
        val priv = X25519PrivateKeyParameters(SecureRandom())
        return KeyPair(priv.encoded, priv.generatePublicKey().encoded)
    }

    /**
     * ciphertext must carry the 16-byte tag at its end; a wrong key, wrong IV or altered data
     * fails the tag check and throws.
     */
    fun decrypt(privateKey: ByteArray, ephemeralPub: ByteArray, iv: ByteArray, ciphertext: ByteArray): ByteArray =
        gcm(Cipher.DECRYPT_MODE, sessionKey(privateKey, ephemeralPub), iv).doFinal(ciphertext)

    /** (ephemeralPub, iv, ciphertext) for a recipient's public key. */
    fun encrypt(recipientPub: ByteArray, plaintext: ByteArray, random: SecureRandom = SecureRandom()): Triple<ByteArray, ByteArray, ByteArray> {
        val ephemeral = X25519PrivateKeyParameters(random)
        // A new 12-byte IV on each call, together with a new ephemeral key, keeps every key and IV
        // pair unique.
        val iv = ByteArray(12).also(random::nextBytes)
        val ct = gcm(Cipher.ENCRYPT_MODE, sessionKey(ephemeral.encoded, recipientPub), iv).doFinal(plaintext)
        return Triple(ephemeral.generatePublicKey().encoded, iv, ct)
    }

    private fun sessionKey(privateKey: ByteArray, peerPub: ByteArray): ByteArray {
        val shared = ByteArray(32)
        X25519Agreement().apply {
            // Both keys are read from offset 0 and must be 32 bytes long.
            init(X25519PrivateKeyParameters(privateKey, 0))
            calculateAgreement(X25519PublicKeyParameters(peerPub, 0), shared, 0)
        }
        val sk = ByteArray(32)
        HKDFBytesGenerator(SHA256Digest())
            .apply { init(HKDFParameters(shared, null, "paperbark-intake-v1".toByteArray(Charsets.UTF_8))) }
            .generateBytes(sk, 0, 32)
        return sk
    }

    private fun gcm(mode: Int, key: ByteArray, iv: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        }
}
