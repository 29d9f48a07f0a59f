package com.valbelio.paperbark.crypto

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * [CryptoPrimitives] on the JCA (random, SHA-256, HMAC, AES-GCM) and BouncyCastle (Argon2id,
 * HKDF, X25519, BLAKE2b).
 */
class AndroidCrypto : CryptoPrimitives {
    private val random = SecureRandom()

    override fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)

    override fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    override fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    override fun hkdfSha256(ikm: ByteArray, info: String, length: Int): ByteArray {
        val out = ByteArray(length)
        HKDFBytesGenerator(SHA256Digest())
            .apply { init(HKDFParameters(ikm, null, info.encodeToByteArray())) }
            .generateBytes(out, 0, length)
        return out
    }

    override fun aesGcmSeal(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray =
        gcm(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain)

    override fun aesGcmOpen(key: ByteArray, iv: ByteArray, sealed: ByteArray): ByteArray? =
        try {
            gcm(Cipher.DECRYPT_MODE, key, iv).doFinal(sealed)
        } catch (e: AEADBadTagException) {
            null
        }

    override fun argon2id(password: String, salt: ByteArray, memoryKib: Int, iterations: Int): ByteArray {
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withSalt(salt)
            .withMemoryAsKB(memoryKib)
            .withIterations(iterations)
            .withParallelism(1)
            .build()
        val out = ByteArray(32)
        Argon2BytesGenerator().apply { init(params) }.generateBytes(password.encodeToByteArray(), out)
        return out
    }

    override fun kxKeyPair(): KeyPair {
        val secret = X25519PrivateKeyParameters(random)
        return KeyPair(secret.generatePublicKey().encoded, secret.encoded)
    }

    override fun kxClientSessionKeys(ours: KeyPair, theirPublic: ByteArray): SessionKeys {
        val keys = kxKeys(ours.secretKey, theirPublic, clientPublic = ours.publicKey, serverPublic = theirPublic)
        return SessionKeys(rx = keys.copyOfRange(0, 32), tx = keys.copyOfRange(32, 64))
    }

    override fun kxServerSessionKeys(ours: KeyPair, theirPublic: ByteArray): SessionKeys {
        val keys = kxKeys(ours.secretKey, theirPublic, clientPublic = theirPublic, serverPublic = ours.publicKey)
        return SessionKeys(rx = keys.copyOfRange(32, 64), tx = keys.copyOfRange(0, 32))
    }

    /**
     * BLAKE2b-512 over the X25519 shared secret and both public keys, client's first, so both
     * sides hash the same bytes; the first half is the client's rx, the second its tx.
     */
    private fun kxKeys(secretKey: ByteArray, theirPublic: ByteArray, clientPublic: ByteArray, serverPublic: ByteArray): ByteArray {
        require(theirPublic.size == KeyPair.KX_KEY_SIZE) { "A key exchange key is 32 bytes" }
        val shared = ByteArray(32)
        X25519Agreement().apply {
            init(X25519PrivateKeyParameters(secretKey, 0))
            calculateAgreement(X25519PublicKeyParameters(theirPublic, 0), shared, 0)
        }
        val out = ByteArray(64)
        Blake2bDigest(512).apply {
            update(shared, 0, shared.size)
            update(clientPublic, 0, clientPublic.size)
            update(serverPublic, 0, serverPublic.size)
            doFinal(out, 0)
        }
        shared.fill(0)
        return out
    }

    private fun gcm(mode: Int, key: ByteArray, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(Envelope.TAG_SIZE * 8, iv))
        }
}
