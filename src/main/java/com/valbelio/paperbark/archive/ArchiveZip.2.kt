package com.valbelio.paperbark.archive

private const val README =
    "This is an encrypted Paperbark archive.\n\n" +
    "Open decrypt.html in any browser, on any computer, with the internet switched off. It will ask for\n" +
    "the password that wrote the archive, or the recovery code you printed when you set up the app.\n\n" +
    "Nothing in this archive can be read without one of those two. Nobody, including Tallowood Apps, can\n" +
    "recover them for you. Keep the recovery code somewhere separate from this file.\n"

// ZIP stores its integers little-endian; these write and read them that way.

private fun MutableList<Byte>.addShort(v: Int) {
    // Only the low 16 bits are kept, and larger values are cut without error. 0x1234 goes out as
    // 0x34, then 0x12.
    add((v and 0xff).toByte())
    add((v ushr 8 and 0xff).toByte())
}

private fun MutableList<Byte>.addInt(v: Int) {
    add((v and 0xff).toByte())
    add((v ushr 8 and 0xff).toByte())
    add((v ushr 16 and 0xff).toByte())
    add((v ushr 24 and 0xff).toByte())
}

private fun buildList(block: (MutableList<Byte>) -> Unit): List<Byte> {
    val list: MutableList<Byte> = ArrayList()
    block(list)
    return list
}

/**
 * Masking each byte with 0xff stops sign extension, so byte 0x80 reads as 128, not -128.
 */
private fun ByteArray.readShort(at: Int): Int =
    (this[at].toInt() and 0xff) or ((this[at + 1].toInt() and 0xff) shl 8)

/**
 * Values of 2^31 and above come back negative: bytes ff ff ff ff read as -1.
 */
private fun ByteArray.readInt(at: Int): Int =
    (this[at].toInt() and 0xff) or
        ((this[at + 1].toInt() and 0xff) shl 8) or
        ((this[at + 2].toInt() and 0xff) shl 16) or
        ((this[at + 3].toInt() and 0xff) shl 24)
