package com.valbelio.paperbark.lan

/**
 * The clock itself. Two operations, and the whole algorithm is here:
 *
 * __tick__ — issue a stamp for something happening *now* on this device.
 * __witness__ — hear about the latest stamp seen from a peer,
 * so the next stamp we issue is guaranteed to sort after it.
 */
class HlcClock(
    private val node: () -> String,
    private val now: () -> Long,
) {
    private var millis = 0L
    private var count = 0

    fun tick(): Hlc {
        val wall = now()
        // If the wall clock stalls or runs backwards, the counter rises instead, so each stamp
        // still sorts after the last.
        if (wall > millis) {
            millis = wall
            count = 0
        } else {
            count++
        }
        return Hlc(millis, count, node())
    }

    /**
     * This only raises the state to the remote stamp. The next tick then moves past it, by a newer
     * wall time or by count + 1.
     */
    fun witness(remote: Hlc) {
        when {
            remote.millis > millis -> {
                millis = remote.millis
                count = remote.count
            }
            remote.millis == millis && remote.count > count -> count = remote.count
        }
    }
}
