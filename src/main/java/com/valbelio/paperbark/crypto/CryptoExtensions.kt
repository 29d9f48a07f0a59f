package com.valbelio.paperbark.crypto

import kotlin.io.encoding.Base64

/**
 * Standard alphabet with '=' padding; for example, 32 bytes encode to 44 characters.
 */
internal fun ByteArray.b64() = Base64.encode(this)

/**
 * Throws IllegalArgumentException on input outside that alphabet, such as the '-' and '_' of
 * b64Url.
 */
internal fun String.unb64() = Base64.decode(this)

/** base64url, no padding. */
internal fun ByteArray.b64Url(): String = Base64.UrlSafe.encode(this).trimEnd('=')

/** Opens with AES-GCM, throwing [CannotOpenException] when the data does not authenticate. */
internal fun CryptoPrimitives.openOrThrow(key: ByteArray, iv: ByteArray, ciphertext: ByteArray, what: String): ByteArray =
    aesGcmOpen(key, iv, ciphertext)
        ?: throw CannotOpenException("That did not open $what: wrong password or code, or the data has been changed")
