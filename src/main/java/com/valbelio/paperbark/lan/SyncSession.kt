package com.valbelio.paperbark.lan

import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.store.PaperbarkStore
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Unless given, the roster is empty, time comes from the system clock and onPeer does nothing.
 */
class SyncSession(
    private val store: PaperbarkStore,
    private val crypto: CryptoPrimitives,
    private val role: Role,
    private val link: FrameLink,
    private val pairing: PairingUi,
    private val mayPair: Boolean = true,
    private val rosterKeys: suspend (includeDeleted: Boolean) -> Set<String> = { emptySet() },
    private val now: () -> Instant = { Clock.System.now() },
    private val onPeer: (Hello) -> Unit = {},
) {
    /** The other side's hello, once received. */
    var theirs: Hello? = null
        // Only this class assigns it, so callers can read the peer's hello but never replace it.
        private set

    private var channel: SecureChannel? = null
    private val merge = SyncMerge(store)
    private var applied = 0
    private var sent = 0
    private var paired = false

    private companion object {
        const val BATCH = 100

        /**
         * 1_048_576 equals 1024 * 1024.
         */
        const val CHUNK = 1_048_576

        const val HANDSHAKE_TIMEOUT = 15_000L

        const val MAX_CODE_ATTEMPTS = 3

        const val MESSAGE_TIMEOUT = 60_000L

        /**
         * Three times MESSAGE_TIMEOUT: 3 * 60_000 = 180_000.
         */
        const val PAIRING_TIMEOUT = 3 * 60_000L

        const val FILE_TIMEOUT = 120_000L
    }
}
