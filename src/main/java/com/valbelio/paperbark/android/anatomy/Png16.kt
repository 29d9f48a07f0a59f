/*
 * Decodes 16-bit greyscale PNG bytes into one Short per pixel, row-major. It walks the chunks to
 * check the header and collect the compressed data, then inflates that data into filtered
 * scanlines. Finally it undoes each row's filter against the row above and joins byte pairs into
 * samples.
 */
package com.valbelio.paperbark.android.anatomy

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Inflater
import kotlin.math.abs

/**
 * A minimal reader for 16-bit greyscale, non-interlaced PNGs.
 */
object Png16 {

    /** Returns the 16-bit samples of the image, row-major. */
    fun read(png: ByteArray, width: Int, height: Int): ShortArray {
        val buffer = ByteBuffer.wrap(png).order(ByteOrder.BIG_ENDIAN)
        // The eight-byte PNG signature.
        require(buffer.getLong(0) == 0x89504E470D0A1A0AuL.toLong()) { "not a PNG" }

        val idat = ByteArrayOutputStream()
        var depth = 0
        var colourType = 0
        var interlace = 0
        var offset = 8
        // Each chunk is a four-byte length, a four-byte type, the data and a four-byte CRC, hence
        // the step of 12 + length.
        while (offset + 8 <= png.size) {
            val length = buffer.getInt(offset)
            val type = String(png, offset + 4, 4, Charsets.US_ASCII)
            when (type) {
                "IHDR" -> {
                    require(buffer.getInt(offset + 8) == width) { "plate size" }
                    require(buffer.getInt(offset + 12) == height) { "plate size" }
                    // Within the IHDR data, depth, colour type and interlace sit at bytes 8, 9 and
                    // 12. If no IHDR appears they stay 0, and the check below fails.
                    depth = png[offset + 16].toInt()
                    colourType = png[offset + 17].toInt()
                    interlace = png[offset + 20].toInt()
                }
                "IDAT" -> idat.write(png, offset + 8, length)
                "IEND" -> break
            }
            offset += 12 + length
        }
        require(depth == 16 && colourType == 0 && interlace == 0) { "expected 16-bit greyscale PNG" }

        // Scanlines carry a one-byte filter and two bytes per pixel.
        val rowBytes = width * 2 + 1
        // For width 3 and height 2, rows are 7 bytes and raw is 14 bytes; any bytes a short stream
        // never fills stay zero.
        val raw = ByteArray(rowBytes * height)
        val inflater = Inflater()
        inflater.setInput(idat.toByteArray())
        var out = 0
        while (out < raw.size && !inflater.finished()) {
            val n = inflater.inflate(raw, out, raw.size - out)
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
            out += n
        }
        inflater.end()

        val result = ShortArray(width * height)
        // The row being reconstructed and the reconstructed row above it.
        val recon = ByteArray(width * 2)
        // This starts all zero, which is what the filters assume for the row above the first one.
        val above = ByteArray(width * 2)
        for (y in 0 until height) {
            var p = y * rowBytes
            val filter = raw[p].toInt()
            p += 1
            System.arraycopy(raw, p, recon, 0, width * 2)
            for (i in 0 until width * 2) {
                val x = raw[p + i].toInt() and 0xFF
                // Neighbours lie two bytes back because each pixel is two bytes; before the first
                // pixel they count as zero.
                val a = if (i >= 2) recon[i - 2].toInt() and 0xFF else 0
                val b = above[i].toInt() and 0xFF
                val c = if (i >= 2) above[i - 2].toInt() and 0xFF else 0
                val value = when (filter) {
                    1 -> x + a
                    2 -> x + b
                    3 -> x + (a + b) / 2
                    4 -> {
                        val estimate = a + b - c
                        val pa = abs(estimate - a)
                        val pb = abs(estimate - b)
                        val pc = abs(estimate - c)
                        // Paeth example: a=10, b=20 and c=5 give an estimate of 25 and distances
                        // of 15, 5 and 20, so b is added.
                        x + (if (pa <= pb && pa <= pc) a else if (pb <= pc) b else c)
                    }
                    else -> x
                }
                recon[i] = value.toByte()
            }
            for (x in 0 until width) {
                val high = recon[x * 2].toInt() and 0xFF
                val low = recon[x * 2 + 1].toInt() and 0xFF
                // The high byte comes first. Samples above 32767 come out negative; for example,
                // 0x80 and 0x01 give 32769, stored as -32767.
                result[y * width + x] = ((high shl 8) or low).toShort()
            }
            recon.copyInto(above)
        }
        return result
    }
}
