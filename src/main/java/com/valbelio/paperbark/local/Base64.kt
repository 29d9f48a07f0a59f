/*
 * Converts byte arrays to and from Base64 text with Kotlin's standard codec.
 */
package com.valbelio.paperbark.local

import kotlin.io.encoding.Base64

internal fun ByteArray.b64(): String = Base64.encode(this)

/**
 * Throws IllegalArgumentException when the text isn't valid Base64.
 */
internal fun String.unb64(): ByteArray = Base64.decode(this)
