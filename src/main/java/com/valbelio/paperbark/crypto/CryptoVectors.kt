package com.valbelio.paperbark.crypto

import kotlin.io.encoding.Base64

/**
 * Shared crypto test vectors. [check] recomputes every primitive that has a fixed input and output and
 * reports the ones that do not match.
 */
object CryptoVectors {

    /**
     * Changing any of these fixed inputs makes every expected string below wrong. KEY wraps
     * through toByte, so index 31 gives 218, and IV counts down from 255 to 244.
     */
    val SALT = ByteArray(16) { it.toByte() }
    val KEY = ByteArray(32) { (it * 7 + 1).toByte() }
    val IV = ByteArray(12) { (255 - it).toByte() }

    const val PASSWORD = "correct horse battery staple"
    const val MESSAGE = "Tight through the left hip"

    const val ARGON2ID_16MIB_T2 = "fPuRD0vUYFZjKOO60G6TwznuoEKzMcghXum0ePmFFmg="
    const val ARGON2ID_32MIB_T4 = "JM5cNcnRArTjKIAk/V3pkVpl0pzXxZFLPJO4AfGQ9cY="
    const val AES_GCM = "1KYztLCdmm9mbk9aoJ8/v9Gy4Jz8NZtpodSLbQhmqHdrugJ5EpfENqUY"
    const val HKDF = "HaDp0+fBpcbI5M90ljtt3tJXvegsKC5w6DFo/sCv9dg="
    const val HMAC = "kCaJt9O/Ei8FhCLG3bXc8WJV+X/KEHTyi3CeHwutYMw="
    const val SHA256 = "m5tMI9b2Puq+ZD0tDID2bSB/BS7DdOsg3fLHyTDmD1M="

    const val INFO = "paperbark-index-v2"

    /** Every vector that failed, as "name: expected ..., got ...". Empty means the primitives are right. */
    fun check(crypto: CryptoPrimitives): List<String> {
        val failures = ArrayList<String>()
        // Mismatches are collected rather than thrown, so one run reports every failing primitive.
        fun expect(name: String, expected: String, bytes: ByteArray) {
            val got = bytes.b64()
            if (got != expected) failures += "$name: expected $expected, got $got"
        }

        // Memory is in KiB, so 16 * 1024 is 16 MiB, the KdfParams floor; the second case matches
        // KdfParams.LOW_MEMORY.
        expect("argon2id 16 MiB t=2", ARGON2ID_16MIB_T2, crypto.argon2id(PASSWORD, SALT, 16 * 1024, 2))
        expect("argon2id 32 MiB t=4", ARGON2ID_32MIB_T4, crypto.argon2id(PASSWORD, SALT, 32 * 1024, 4))
        expect("aes-256-gcm", AES_GCM, crypto.aesGcmSeal(KEY, IV, MESSAGE.encodeToByteArray()))
        expect("hkdf-sha256", HKDF, crypto.hkdfSha256(KEY, INFO))
        expect("hmac-sha256", HMAC, crypto.hmacSha256(KEY, MESSAGE.encodeToByteArray()))
        expect("sha-256", SHA256, crypto.sha256(MESSAGE.encodeToByteArray()))

        // Opening reverses the fixed seal, and changed bytes fail rather than opening wrong.
        val opened = crypto.aesGcmOpen(KEY, IV, Base64.decode(AES_GCM))?.decodeToString()
        if (opened != MESSAGE) failures += "aes-256-gcm open: expected \"$MESSAGE\", got ${opened?.let { "\"$it\"" } ?: "nothing"}"
        // Adding one to the first byte must make opening return null; any result at all means the
        // change went undetected.
        val tampered = Base64.decode(AES_GCM).also { it[0] = (it[0] + 1).toByte() }
        if (crypto.aesGcmOpen(KEY, IV, tampered) != null) failures += "aes-256-gcm open: changed bytes still opened"

        return failures
    }
}
