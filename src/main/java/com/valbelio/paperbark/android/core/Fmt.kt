/*
 * Turns dates, instants and byte counts into display strings. Instants are first converted to the
 * device's current time zone, and the three fixed patterns are built once for the default locale
 * when the object is first used.
 */
package com.valbelio.paperbark.android.core

import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toJavaLocalDateTime
import kotlinx.datetime.toLocalDateTime

/** Formatting helpers shared across screens. */
object Fmt {
    private val dmy = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault())
    private val dm = DateTimeFormatter.ofPattern("d MMM", Locale.getDefault())
    private val dmyt = DateTimeFormatter.ofPattern("d MMM yyyy, h:mm a", Locale.getDefault())

    fun date(d: LocalDate): String = d.toJavaLocalDate().format(dmy)
    fun dayMonth(d: LocalDate): String = d.toJavaLocalDate().format(dm)
    fun dateTime(i: Instant): String = i.toLocalDateTime(TimeZone.currentSystemDefault()).toJavaLocalDateTime().format(dmyt)

    fun date(i: Instant): String = date(i.toLocalDateTime(TimeZone.currentSystemDefault()).date)

    /**
     * Whole kilobytes are truncated, not rounded, so 1536 gives "1 KB". From 1048576 up, sizes
     * show in megabytes with one decimal, so 1572864 gives "1.5 MB".
     */
    fun bytes(n: Long): String = when {
        n < 1024 -> "$n B"
        n < 1024 * 1024 -> "${n / 1024} KB"
        else -> String.format(Locale.getDefault(), "%.1f MB", n / (1024.0 * 1024.0))
    }
}
