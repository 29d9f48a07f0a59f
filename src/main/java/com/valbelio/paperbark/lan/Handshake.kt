package com.valbelio.paperbark.lan

import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.KeyPair
import com.valbelio.paperbark.crypto.SessionKeys
import com.valbelio.paperbark.crypto.b64
import com.valbelio.paperbark.crypto.unb64
import kotlinx.serialization.json.Json

/**
 * The pairing handshake: hello messages, session keys, the 6-digit code and
 * its proof, and the transcript hash, all computed over [CryptoPrimitives].
 */
object Handshake {
    const val PROTOCOL_VERSION = 1
    private const val CODE_INFO = "paperbark-pair-v1"
    private const val SESSION_INFO = "paperbark-lan-v1"

    private val json = Json {
        ignoreUnknownKeys = true
        // Writes version even at its default, so the encoded bytes that transcript hashes always
        // carry it.
        encodeDefaults = true
    }

    fun hello(
        identity: DeviceIdentity,
        crypto: CryptoPrimitives,
    ): Hello {
        require(identity.hasKeys) { "This device has no key pair yet" }
        return Hello(
            deviceId = identity.id,
            name = identity.name,
            platform = identity.platform,
            publicKey = identity.publicKey,
            nonce = crypto.randomBytes(16).b64(),
        )
    }

    fun encode(hello: Hello): ByteArray = json.encodeToString(Hello.serializer(), hello).encodeToByteArray()

    fun decode(bytes: ByteArray): Hello? =
        try {
            json.decodeFromString(Hello.serializer(), bytes.decodeToString())
        } catch (e: Exception) {
            // Malformed bytes or JSON yield null instead of an exception.
            null
        }

    /**
     * Derives directional session keys from the key exchange, oriented by
     * role; the HKDF info is the ordered nonce pair so the keys are bound to
     * this exact conversation.
     */
    fun keys(
        crypto: CryptoPrimitives,
        identity: DeviceIdentity,
        role: Role,
        mine: Hello,
        theirs: Hello,
    ): SessionKeys {
        val ours = KeyPair(identity.publicKey.unb64(), identity.secretKey.unb64())
        val theirPub = theirs.publicKey.unb64()
        val raw =
            when (role) {
                // The two devices must take opposite roles, or their raw keys will not pair up.
                Role.Client -> crypto.kxClientSessionKeys(ours, theirPub)
                Role.Server -> crypto.kxServerSessionKeys(ours, theirPub)
            }
        // Both sides put the client nonce first, so each computes the same info string and
        // matching keys.
        val (clientNonce, serverNonce) = ordered(role, mine, theirs)
        val info = "$SESSION_INFO|${clientNonce.nonce}|${serverNonce.nonce}"
        return SessionKeys(
            crypto.hkdfSha256(raw.rx, info),
            crypto.hkdfSha256(raw.tx, info),
        )
    }

    /** Hex SHA-256 over the client's and then the server's encoded hello. */
    fun transcript(
        crypto: CryptoPrimitives,
        client: Hello,
        server: Hello,
    ): String = (encode(client) + encode(server)).let(crypto::sha256).toHex()

    /** A 000000–999999 code taken from four random bytes. */
    fun code(crypto: CryptoPrimitives): String {
        val bytes = crypto.randomBytes(4)
        // Big-endian fold into a Long; the 0xFF mask stops negative bytes sign-extending, so the
        // value stays within 0 to 4294967295.
        val n = bytes.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
        // Modulo keeps at most six digits; 4294967295 gives 967295, and 255 pads to "000255".
        return (n % 1_000_000).toString().padStart(6, '0')
    }

    /** Hex SHA-256 binding both public keys, both nonces and the code. */
    fun codeProof(
        crypto: CryptoPrimitives,
        client: Hello,
        server: Hello,
        code: String,
    ): String {
        val input = "$CODE_INFO|${client.publicKey}|${server.publicKey}|${client.nonce}|${server.nonce}|$code"
        return input.encodeToByteArray().let(crypto::sha256).toHex()
    }

    /** Client's hello first, then the server's — the canonical order the
     *  key info is computed in. */
    fun ordered(
        role: Role,
        mine: Hello,
        theirs: Hello,
    ): Pair<Hello, Hello> = if (role == Role.Client) mine to theirs else theirs to mine

    /**
     * Masking prints each byte as two lowercase hex digits, never a negative value.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}
