package com.valbelio.paperbark.drive

/**
 * The one folder Paperbark keeps on the drive, and which of its archives to keep.
 */
object DriveFolder {
    const val NAME = "Paperbark Backups"

    /** True for a file this app wrote — `paperbark-*.zip`. */
    fun isArchive(fileName: String): Boolean =
        fileName.startsWith("paperbark-") && fileName.endsWith(".zip")

    /**
     * A sliding window rather than everything: the [keepAtLeast] newest always survive,
     * and past [keepDays] only the newest archive of each calendar month survives.
     */
    fun toKeep(fileNames: List<String>, today: String, keepDays: Int = 30, keepAtLeast: Int = 5): Set<String> {
        val byNewest = newestFirst(fileNames)
        if (byNewest.size <= keepAtLeast) return byNewest.toSet()

        val cutoff = "paperbark-" + today.take(8)
        val keep = byNewest.take(keepAtLeast).toMutableSet()
        val seenMonths = mutableSetOf<String>()
        for (name in byNewest) {
            val day = name.removePrefix("paperbark-")
            val withinWindow = name >= cutoff || daysBetween(day, today) <= keepDays
            if (withinWindow) {
                keep += name
            } else {
                val month = day.take(6)
                if (seenMonths.add(month)) keep += name   // newest of that month survives
            }
        }
        return keep
    }

    /** The archives Paperbark wrote, newest first. */
    fun newestFirst(fileNames: List<String>): List<String> =
        fileNames.filter(::isArchive).sortedDescending()

    /** Rough day count between two `yyyyMMdd` stamps; [Int.MAX_VALUE] when either is unreadable. */
    private fun daysBetween(stamp: String, today: String): Int {
        val ai = stamp.take(8).toIntOrNull() ?: return Int.MAX_VALUE
        val bi = today.take(8).toIntOrNull() ?: return Int.MAX_VALUE
        val ay = ai / 10000; val am = ai / 100 % 100; val ad = ai % 100
        val by = bi / 10000; val bm = bi / 100 % 100; val bd = bi % 100
        return (by - ay) * 365 + (bm - am) * 30 + (bd - ad)
    }
}
