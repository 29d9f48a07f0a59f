package com.valbelio.paperbark.lan

// Any failure while reading from the peer, including the timeout, counts as the peer being gone.
internal suspend fun SyncSession.goneOrNull(): Throwable? =
    runCatching { receive(180_000L) }.exceptionOrNull()
