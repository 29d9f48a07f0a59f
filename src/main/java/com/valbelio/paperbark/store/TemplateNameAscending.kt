package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.ChartTemplate

import kotlin.comparisons.compareValues

/** Templates ordered by name. */
private class TemplateNameAscending : Comparator<ChartTemplate> {
    /**
     * If name is a String, compareTo is case-sensitive, so "Zeta" sorts before "alpha".
     */
    override fun compare(o: ChartTemplate, o1: ChartTemplate): Int =
        compareValues(o.name, o1.name)
}
