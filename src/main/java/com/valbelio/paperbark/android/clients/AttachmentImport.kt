package com.valbelio.paperbark.android.clients

import java.io.ByteArrayOutputStream
import java.io.InputStream

object AttachmentImport {
    const val MAX_BYTES = 25 * 1_024 * 1_024

    class TooLarge : Exception()

    fun read(
        input: InputStream,
        reportedSize: Long? = null,
        limit: Int = MAX_BYTES,
    ): ByteArray {
        /**
         * A declared size over the limit fails before any byte is read; a missing size skips this
         * check.
         */
        if (reportedSize != null && reportedSize > limit) throw TooLarge()
        /**
         * Initial capacity is the reported size clamped to 0..limit, or 8,192 when absent, never
         * above limit: null size with limit 4,096 gives 4,096.
         */
        val output = ByteArrayOutputStream(
            minOf(reportedSize?.coerceAtLeast(0)?.coerceAtMost(limit.toLong())?.toInt() ?: 8_192, limit),
        )
        val buffer = ByteArray(8_192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Checks against the remaining room, so exactly limit bytes pass and one more throws.
            if (read > limit - output.size()) throw TooLarge()
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }
}
