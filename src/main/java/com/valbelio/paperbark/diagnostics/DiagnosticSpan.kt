package com.valbelio.paperbark.diagnostics

import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.time.TimeSource

/** Handle for a timed diagnostic event; only the first finish with an outcome label is reported. */
class DiagnosticSpan internal constructor(
    private val metric: String,
    private val collector: DiagnosticCollector,
    private val period: Long?,
) {
    private val started = TimeSource.Monotonic.markNow()
    private val finished = MutableStateFlow(false)

    fun finish(outcome: String) {
        // Only the first call proceeds; later or concurrent calls return without reporting.
        if (!finished.compareAndSet(false, true)) return
        // Null period: nothing is reported, yet the span stays finished.
        val expectedPeriod = period ?: return
        collector.report(
            metric,
            outcome,
            started.elapsedNow().inWholeMilliseconds,
            expectedPeriod,
        )
    }
}
