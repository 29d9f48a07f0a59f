package com.valbelio.paperbark.lan

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select

// Races ask against the link: whichever finishes first wins. If the peer drops first,
// this fails with a SyncException. Both sides are cancelled afterwards.
internal suspend fun <T> SyncSession.whileConnected(ask: suspend () -> T): T =
    coroutineScope {
        val answer = async { answerWith(ask) }
        val gone = async { goneOrNull() }
        try {
            select<T> {
                answer.onAwait { selectAnswer(it) }
                gone.onAwait { selectFailure(it) }
            }
        } finally {
            // Cancelling the loser stops coroutineScope waiting up to 180 seconds for the pending
            // receive.
            answer.cancel()
            gone.cancel()
        }
    }
