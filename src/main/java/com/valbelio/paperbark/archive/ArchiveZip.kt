/*
 * Packs an archive into a ZIP byte array and reads one back into a name-to-contents map. `write`
 * turns the header and entry list into JSON and passes them, the decryptor page and the readme to
 * `zip`. `zip` sizes the whole output in advance, writes each local header with its data, then the
 * central directory, then the end record. `read` walks only the local headers from offset zero and
 * never consults the central directory. The private helpers encode and decode ZIP's little-endian
 * integers and the CRC-32 each header stores.
 */
package com.valbelio.paperbark.archive

/**
 * A minimal ZIP writer and reader: STORED entries only, no compression, and empty extra fields.
 * The archive's confidentiality comes from the encryption of its entries.
 */
object ArchiveZip {
    const val HEADER_NAME = "header.json"
    const val ENTRIES_NAME = "entries.json"
    const val DECRYPTOR_NAME = "decrypt.html"
    const val README_NAME = "README.txt"

    private const val LOCAL_SIGNATURE = 0x04034b50
    private const val CENTRAL_SIGNATURE = 0x02014b50
    private const val END_SIGNATURE = 0x06054b50

    fun write(
        archive: Archive,
        decryptorHtml: ByteArray,
        readme: String = README,
    ): ByteArray = zip(
        listOf(
            HEADER_NAME to archive.headerJson().encodeToByteArray(),
            ENTRIES_NAME to archive.entriesJson().encodeToByteArray(),
            DECRYPTOR_NAME to decryptorHtml,
            README_NAME to readme.encodeToByteArray(),
        ),
    )

    /** Names and contents of every entry, in file order. */
    fun read(bytes: ByteArray): Map<String, ByteArray> {
        val entries = LinkedHashMap<String, ByteArray>()
        var offset = 0
        // Scanning stops at the first four bytes that are not a local signature; in output from
        // `zip` that is the central directory, which follows the last entry's data.
        while (offset + 4 <= bytes.size && bytes.readInt(offset) == LOCAL_SIGNATURE) {
            val method = bytes.readShort(offset + 8)
            // The method field sits at offset 8. Data is copied out raw, so anything other than
            // STORED (0) is refused.
            require(method == 0) { "This archive is compressed, which it never should be" }
            // This reads the compressed-size field; for STORED entries it equals the uncompressed
            // size.
            val size = bytes.readInt(offset + 18)
            val nameLength = bytes.readShort(offset + 26)
            val extraLength = bytes.readShort(offset + 28)
            val nameStart = offset + 30
            val name = bytes.decodeToString(nameStart, nameStart + nameLength)
            val dataStart = nameStart + nameLength + extraLength
            // A repeated name replaces the earlier contents but keeps its first position in the
            // map. A size running past the end of the input makes `copyOfRange` throw.
            entries[name] = bytes.copyOfRange(dataStart, dataStart + size)
            offset = dataStart + size
        }
        // Empty input, or input that does not open with a local signature, leaves the map empty
        // and is rejected here.
        require(entries.isNotEmpty()) { "That is not a Paperbark archive" }
        return entries
    }

    private fun zip(files: List<Pair<String, ByteArray>>): ByteArray {
        val names = files.map { it.first.encodeToByteArray() }
        // Each file costs a 30-byte local header plus its name and data, and a 46-byte central
        // header plus its name again. A final 22 bytes hold the end record. For example, an
        // 11-byte name with 100 bytes of data gives 30+11+100+46+11 = 198. Summing in Long lets
        // the limit check run before any Int overflow.
        val total = files.indices.fold(0L) { sum, i ->
            sum + 30 + names[i].size + files[i].second.size + 46 + names[i].size
        } + 22
        require(total <= Int.MAX_VALUE) { "This archive is too large for this device." }
        val output = ByteArray(total.toInt())
        var position = 0
        fun append(bytes: ByteArray) {
            bytes.copyInto(output, position)
            position += bytes.size
        }

        val offsets = IntArray(files.size)
        val crcs = IntArray(files.size)
        files.forEachIndexed { i, (_, data) ->
            offsets[i] = position
            crcs[i] = crc32(data)
            append(localHeader(names[i], data.size, crcs[i]).toByteArray())
            append(names[i])
            append(data)
        }
        val directoryStart = position
        files.forEachIndexed { i, (_, data) ->
            append(centralHeader(names[i], data.size, crcs[i], offsets[i]).toByteArray())
            append(names[i])
        }
        append(endOfCentralDirectory(files.size, position - directoryStart, directoryStart).toByteArray())
        // This confirms that the precomputed total matches exactly what `append` wrote.
        check(position == output.size)
        return output
    }

    private fun localHeader(name: ByteArray, size: Int, crc: Int): List<Byte> = buildList {
        addInt(LOCAL_SIGNATURE)
        addShort(20) // version needed
        addShort(0) // flags
        addShort(0) // method: STORED
        addShort(0) // time
        addShort(0) // date
        addInt(crc)
        addInt(size) // compressed
        addInt(size) // uncompressed
        addShort(name.size)
        addShort(0) // extra
    }

    private fun centralHeader(name: ByteArray, size: Int, crc: Int, offset: Int): List<Byte> = buildList {
        addInt(CENTRAL_SIGNATURE)
        addShort(20) // version made by
        addShort(20) // version needed
        addShort(0) // flags
        addShort(0) // method
        addShort(0) // time
        addShort(0) // date
        addInt(crc)
        addInt(size)
        addInt(size)
        addShort(name.size)
        addShort(0) // extra
        addShort(0) // comment
        addShort(0) // disk
        addShort(0) // internal attributes
        addInt(0) // external attributes
        addInt(offset)
    }

    private fun endOfCentralDirectory(count: Int, directorySize: Int, directoryStart: Int): List<Byte> = buildList {
        addInt(END_SIGNATURE)
        addShort(0) // disk
        addShort(0) // disk with directory
        // Entries on this disk and in total are the same count because everything is on one disk.
        addShort(count)
        addShort(count)
        addInt(directorySize)
        addInt(directoryStart)
        addShort(0) // comment
    }

    /** CRC-32 (IEEE 802.3), the checksum the ZIP format stores per entry. */
    fun crc32(bytes: ByteArray): Int {
        // Starting from all ones and inverting at the end are part of the standard CRC-32.
        var crc = -1
        for (byte in bytes) {
            // This processes one byte at a time. The low byte of the running value XOR the input
            // byte indexes the table.
            crc = crc ushr 8 xor crcTable[(crc xor byte.toInt()) and 0xFF]
        }
        return crc.inv()
    }

    private val crcTable = IntArray(256) { n ->
        var c = n
        // This is the reflected form of the IEEE polynomial, so bits are handled least significant
        // first.
        repeat(8) { c = if (c and 1 != 0) 0xEDB88320.toInt() xor (c ushr 1) else c ushr 1 }
        c
    }

    // ZIP stores its integers little-endian; these write and read them that way.

    private fun MutableList<Byte>.addShort(v: Int) {
        add((v and 0xff).toByte())
        add((v ushr 8 and 0xff).toByte())
    }

    private fun MutableList<Byte>.addInt(v: Int) {
        add((v and 0xff).toByte())
        add((v ushr 8 and 0xff).toByte())
        add((v ushr 16 and 0xff).toByte())
        add((v ushr 24 and 0xff).toByte())
    }

    private fun ByteArray.readShort(at: Int): Int =
        (this[at].toInt() and 0xff) or ((this[at + 1].toInt() and 0xff) shl 8)

    private fun ByteArray.readInt(at: Int): Int =
        (this[at].toInt() and 0xff) or
            ((this[at + 1].toInt() and 0xff) shl 8) or
            ((this[at + 2].toInt() and 0xff) shl 16) or
            ((this[at + 3].toInt() and 0xff) shl 24)

    /**
     * The readme points users to decrypt.html, the name written under `DECRYPTOR_NAME`.
     */
    private const val README = """This is an encrypted Paperbark archive.

Open decrypt.html in any browser, on any computer, with the internet switched off. It will ask for
the password that wrote the archive, or the recovery code you printed when you set up the app.

Nothing in this archive can be read without one of those two. Nobody, including Northwind Apps, can
recover them for you. Keep the recovery code somewhere separate from this file.
"""
}
