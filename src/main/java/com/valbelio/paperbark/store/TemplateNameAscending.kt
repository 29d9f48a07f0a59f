/*
 * Compares chart templates by name.
 */
package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.ChartTemplate

/** Templates ordered by name. */
private class TemplateNameAscending : Comparator<ChartTemplate> {
    /**
     * compareValues gives natural ascending order, and equal names return zero.
     */
    override fun compare(a: ChartTemplate, b: ChartTemplate): Int =
        compareValues(a.name, b.name)
}
