package com.valbelio.paperbark.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

/**
 * Collects [flow] on the main dispatcher and hands every value to [onEach] until [close] is called.
 */
class FlowWatch<T>(flow: StateFlow<T>, private val onEach: (T) -> Unit) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Collection starts at construction. A StateFlow never completes, so this runs until close is
     * called.
     */
    private val job: Job = scope.launch {
        flow.collect { onEach(it) }
    }

    fun close() {
        // Cancels only the collector. The scope itself is left in place.
        job.cancel()
    }
}
