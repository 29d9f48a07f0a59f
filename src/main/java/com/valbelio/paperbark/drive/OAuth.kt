/*
 * Builds and parses URL query strings. toQuery percent-encodes each key and value with urlEncode
 * and joins the pairs with '&'. urlDecode reverses the escapes and also reads '+' as a space. Both
 * work on UTF-8 bytes and share the HEX digit table.
 */
package com.valbelio.paperbark.drive

public fun Map<String, String>.toQuery(): String =
    entries.joinToString("&") { (key, value) -> key.urlEncode() + "=" + value.urlEncode() }

/** Encodes to UTF-8 and percent-escapes every byte that is not unreserved. */
public fun String.urlEncode(): String = buildString {
    for (byte in encodeToByteArray()) {
        val c = byte.toInt().toChar()
        if ((c.isLetterOrDigit() && c < '\u0080') || c in "-._~") append(c) // RFC 3986 unreserved, and nothing else
        else append('%').append(HEX[byte.toInt() shr 4 and 0xF]).append(HEX[byte.toInt() and 0xF])
    }
}

/** The matching decode. */
public fun String.urlDecode(): String {
    val bytes = ArrayList<Byte>(length)
    var i = 0
    while (i < length) {
        when {
            this[i] == '%' && i + 2 < length -> {
                // Bytes are gathered before decoding, so a multi-byte escape such as %C3%A9
                // becomes the single character é.
                bytes.add(((HEX.indexOf(this[i + 1].uppercaseChar()) shl 4) or HEX.indexOf(this[i + 2].uppercaseChar())).toByte())
                i += 3
            }
            this[i] == '+' -> { bytes.add(' '.code.toByte()); i++ }
            else -> { for (b in this[i].toString().encodeToByteArray()) bytes.add(b); i++ }
        }
    }
    return bytes.toByteArray().decodeToString()
}

private const val HEX = "0123456789ABCDEF"
