package com.valbelio.paperbark.domain

import kotlinx.serialization.Serializable

/** Shared state for a clinical body diagram — a list of [MuscleMark]s plus a free-text
 *  [note].
 *
 *  Immutable and `@Serializable`. */
@Serializable
data class DiagramMarks(
    val marks: List<MuscleMark> = emptyList(),
    val note: String = "",
) {
    /**
     * A whitespace-only note still counts as content, so a diagram holding only spaces is not
     * empty.
     */
    val isEmpty: Boolean get() = marks.isEmpty() && note.isEmpty()
}
