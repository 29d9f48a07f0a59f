package com.valbelio.paperbark.android.clients

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One busy/error state shared by the writes of a client screen. While busy, a further run is
 * ignored, so only one write runs at a time.
 */
class ClientAction(private val scope: CoroutineScope) {
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /** Runs [work] in the screen's scope; a failure shows [message] through [error]. */
    fun run(message: String, work: suspend () -> Unit) {
        if (busy) return
        busy = true
        // A new run clears the previous message, so error is null after a successful run.
        error = null
        scope.launch {
            try {
                work()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = message
            } finally {
                // Success, failure and cancellation alike release the screen.
                busy = false
            }
        }
    }
}
