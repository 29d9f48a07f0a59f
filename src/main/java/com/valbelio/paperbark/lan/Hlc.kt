package com.valbelio.paperbark.lan

/**
 * A hybrid logical clock stamp.
 *
 * It sorts by wall-clock time first, then by the counter, which orders
 * stamps that share the same millisecond.
 *
 * The node id is the final tie-breaker, compared as a string, so both
 * sides always name the same winner.
 */
data class Hlc(val millis: Long, val count: Int, val node: String) : Comparable<Hlc> {

    override fun compareTo(other: Hlc): Int = compareValuesBy(
        this, other,
        { it.millis },
        { it.count },
        { it.node },
    )

    /**
     * Fixed widths keep the fields apart, e.g. millis 5, count 26 gives "0000000000005:001a:"
     * before the node id.
     */
    fun encode(): String = buildString {
        append(millis.toString().padStart(13, '0'))
        append(':')
        append(count.toString(16).padStart(4, '0'))
        append(':')
        append(node)
    }

    override fun toString(): String = encode()

    companion object {
        /** Earlier than anything real. */
        val NONE = Hlc(0L, 0, "")

        fun decode(text: String): Hlc {
            // The limit of 3 keeps any ':' inside the node id as part of the third field.
            val parts = text.split(':', limit = 3)
            require(parts.size == 3) { "Not a clock stamp: $text" }
            return Hlc(parts[0].toLong(), parts[1].toInt(16), parts[2])
        }
    }
}
