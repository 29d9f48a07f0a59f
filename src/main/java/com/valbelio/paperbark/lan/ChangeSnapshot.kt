package com.valbelio.paperbark.lan

/** The changes served, plus the high-water mark [upTo] they reach. */
data class ChangeSnapshot(val changes: List<ChangeWire>, val upTo: Long)
