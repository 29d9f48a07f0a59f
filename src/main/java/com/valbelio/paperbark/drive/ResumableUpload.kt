package com.valbelio.paperbark.drive

/**
 * A resumable upload, tracked down to the byte.
 *
 * This tracks the byte arithmetic of a resumable session: which chunk is next,
 * what Content-Range it wants, and how to resume when the server says where it
 * got to.
 */
public class ResumableUpload(

    /** Provider API upload session URI. */
    public val sessionUrl: String,

    public val totalBytes: Long,

    /**
     * Multiple of 256 KiB; 8 MiB by default.
     */
    public val chunkSize: Int = 8 * 1024 * 1024,
) {
    init {
        require(totalBytes > 0) { "There is nothing to upload" }
        // 1 shl 18 is 262,144 bytes, so the 8 MiB default is 32 such units.
        require(chunkSize % (1 shl 18) == 0) { "Every provider wants chunks in multiples of 256 KiB" }
    }

    /** What the server has received, so far. */
    public var uploadedBytes: Long = 0L
        private set

    public val isDone: Boolean get() = uploadedBytes >= totalBytes

    /** The next byte range to send, or null when done. Buffering it is the caller's concern. */
    public fun nextChunk(): LongRange? =
        if (isDone) null
        else {
            // Ranges are inclusive: with 8 MiB chunks and 10,000,000 total bytes, the second chunk
            // is 8388608..9999999.
            val end = minOf(uploadedBytes + chunkSize, totalBytes) - 1
            uploadedBytes..end
        }

    /** The `Content-Range` header for [chunk]. */
    public fun contentRange(chunk: LongRange): String =
        "bytes ${chunk.first}-${chunk.last}/$totalBytes"

    /**
     * Records that the server has received this many bytes.
     */
    public fun serverHas(bytes: Long) {
        require(bytes in 0..totalBytes) { "The server claims $bytes of $totalBytes, which cannot be right" }
        uploadedBytes = bytes
    }

    /** Convenience for `Range: bytes=0-N` responses. */
    public fun resumeFrom(rangeHeader: String?) {
        // The number after the last '-' is the last byte held; a missing or unparseable header
        // restarts from zero.
        val upTo = rangeHeader?.substringAfterLast('-')?.toLongOrNull()
        serverHas(if (upTo != null) upTo + 1 else 0)
    }
}
