package com.valbelio.paperbark.lan

import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.b64
import com.valbelio.paperbark.store.PaperbarkStore
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The local-network half of Paperbark: discovery input, a listener and outgoing dials, each
 * connection driving one [SyncSession] against the same [PaperbarkStore].
 */
class LanSyncService(
    private val store: PaperbarkStore,
    private val crypto: CryptoPrimitives,
    private val scope: CoroutineScope,
    private val transport: LanTransport = KtorTransport(scope),
    private val now: () -> Instant = { Clock.System.now() },
) : PairingUi {

    /** Refreshes the roster when a session asks for fresh account keys. */
    private var refresher: RosterRefresher? = null

    fun refreshesRosterWith(refresher: RosterRefresher) {
        this.refresher = refresher
    }

    companion object {
        /** Backstop for missed discovery events. */
        private const val PERIODIC = 60_000L

        /** Minimum gap between attempts at the same peer, or discovery churn hammers it. */
        private const val RETRY_GAP = 20_000L

        /** How long a write is allowed to settle before it triggers a sync. */
        private const val WRITE_SETTLE = 2_000L

        fun forApp(store: PaperbarkStore, crypto: CryptoPrimitives): LanSyncService {
            // SupervisorJob keeps one failed sync from cancelling the listener and the other jobs.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            return LanSyncService(store, crypto, scope, KtorTransport(scope))
        }
    }

    // -- observable state --------------------------------------------------------------------

    private val nearby = MutableStateFlow<Map<String, NearbyDevice>>(emptyMap())

    /** The newest roster, if any. */
    private val roster = MutableStateFlow<List<RosterEntry>?>(null)

    /** Peers whose [SyncSession] is running right now. */
    private val syncing = MutableStateFlow<Set<String>>(emptySet())

    private val promptFlow = MutableStateFlow<PairingPrompt?>(null)
    val prompt: StateFlow<PairingPrompt?> = promptFlow.asStateFlow()

    private val statusFlow = MutableStateFlow(LanStatus())
    val status: StateFlow<LanStatus> = statusFlow.asStateFlow()

    // Seeded from the store, then kept current once [start] runs.
    internal val devicesFlow = MutableStateFlow<List<DeviceRow>>(rows(store.device.value, store.peers.value, emptyMap(), null, emptySet()))

    /**
     * Every peer the person might care about: this device, paired devices, devices this network
     * can see, and devices their account lists.
     */
    val devices: StateFlow<List<DeviceRow>> = devicesFlow.asStateFlow()

    fun rosterUpdated(entries: List<RosterEntry>) {
        roster.value = entries
    }

    /** This device as the roster should advertise it. */
    fun rosterEntry(addresses: List<String>): RosterEntry {
        // The port is read from status, so an entry made before start advertises 0, which
        // endpoints ignores.
        val me = store.device.value
        return RosterEntry(
            id = me.id,
            name = me.name,
            platform = me.platform,
            publicKey = me.publicKey,
            addresses = addresses,
            port = status.value.port,
            updatedAt = now().toEpochMilliseconds(),
        )
    }

    private fun rows(
        me: DeviceIdentity,
        peers: List<Peer>,
        near: Map<String, NearbyDevice>,
        listed: List<RosterEntry>?,
        busy: Set<String>,
    ): List<DeviceRow> {
        // Insertion order sets both display order and precedence: this device, then peers, then
        // roster entries, then nearby devices. The later two never replace an existing row.
        val out = linkedMapOf<String, DeviceRow>()
        out[me.id] = DeviceRow(me.id, me.name, me.platform, isThis = true, trusted = true,
            nearby = false, lastSyncAt = null, syncing = false)
        for (p in peers) {
            // Unpaired peers only earn a row when they are on the LAN right now.
            if (!p.trusted && p.id !in near) continue
            out[p.id] = DeviceRow(p.id, p.name, p.platform, isThis = false,
                trusted = p.trusted, nearby = p.id in near, lastSyncAt = p.lastSyncAt,
                syncing = p.id in busy)
        }
        for (r in listed.orEmpty()) if (r.id !in out) out[r.id] = DeviceRow(r.id, r.name, r.platform,
            isThis = false, trusted = false, nearby = r.id in near, lastSyncAt = null,
            syncing = r.id in busy)
        for (d in near.values) if (d.id !in out) out[d.id] = DeviceRow(d.id, d.name, d.platform,
            isThis = false, trusted = false, nearby = true, lastSyncAt = null,
            syncing = d.id in busy)
        return out.values.toList()
    }

    // -- lifecycle ---------------------------------------------------------------------------

    private var jobs: List<Job> = emptyList()
    private var promptLink: FrameLink? = null
    private var approval: CompletableDeferred<Boolean>? = null
    private var codeEntry: CompletableDeferred<String?>? = null

    /** Start serving and discovering. [name]/[platform] describe this device to other peers. */
    suspend fun start(name: String, platform: String): Int {
        // Make sure this device has an identity to offer before it offers one.
        val current = store.device.value
        // Keys are generated only when missing, so a restart or a rename keeps the existing key
        // pair.
        if (!current.hasKeys || current.name != name || current.platform != platform) {
            store.updateDevice { me ->
                val withKeys = if (me.hasKeys) me else {
                    val kx = crypto.kxKeyPair()
                    me.copy(publicKey = kx.publicKey.b64(), secretKey = kx.secretKey.b64())
                }
                withKeys.copy(name = name, platform = platform)
            }
        }

        // Incoming connections may always pair; outgoing ones pair only when the user asked for
        // it.
        val port = transport.listen { link -> session(Role.Server, link, mayPair = true) }
        statusFlow.update { it.copy(listening = true, port = port) }

        // A repeated start cancels the previous collectors, or every flow would be watched twice.
        jobs.forEach { it.cancel() }
        jobs = listOf(
            scope.launch {
                combine(store.device, store.peers, nearby, roster, syncing, ::rows)
                    .collect { devicesFlow.value = it }
            },
            // Discovery comes and goes; reaching a device you trust is the point of noticing it.
            scope.launch {
                // A StateFlow replays its current value, so this also runs one pass as soon as
                // start collects it.
                nearby.collect { syncTrustedNearby(onlyIfMyTurn = true) }
            },
            // Skips the four initial values; a burst of local edits costs one pass rather than
            // one per edit.
            scope.launch {
                merge(store.clients, store.records, store.snippets, store.attachments)
                    .drop(4)
                    .debounce(WRITE_SETTLE)
                    .collect { syncTrustedNearby(onlyIfMyTurn = false) }
            },
            // Discovery reports what it can see, not what has changed, so retry periodically.
            scope.launch {
                while (isActive) {
                    // The delay comes first, so the first periodic pass is one full interval after
                    // start.
                    delay(PERIODIC)
                    syncTrustedNearby(onlyIfMyTurn = true)
                }
            },
        )
        return port
    }

    // The scope stays alive, so start may be called again; close is the final shutdown.
    fun stop() {
        jobs.forEach { it.cancel() }
        jobs = emptyList()
        transport.stop()
        nearby.value = emptyMap()
        statusFlow.update { it.copy(listening = false, port = 0, syncingWith = null) }
    }

    fun close() {
        stop()
        scope.cancel()
    }

    // -- discovery inputs --------------------------------------------------------------------

    val myId: String
        get() = store.device.value.id

    fun found(device: NearbyDevice) {
        if (device.id == myId) return // we can see ourselves on the broadcast domain
        nearby.update { it + (device.id to device) }
    }

    fun lost(id: String) {
        nearby.update { it - id }
    }

    // -- user requests -----------------------------------------------------------------------

    /** Syncs with one trusted peer, or with every reachable trusted peer when [id] is null. */
    fun syncNow(id: String? = null) {
        if (id != null) {
            // Untrusted or unknown IDs are refused here; pairWith is the way to reach them.
            val peer = store.peers.value.find { it.id == id }?.takeIf { it.trusted }
            if (peer == null) {
                statusFlow.update { it.copy(message = "Pair that device first.") }
                return
            }
            // A manual sync skips the turn and retry checks, but the in-flight guard still
            // applies.
            scope.launch { connectAndSync(id, peer.name, endpoints(id), mayPair = false) }
        } else {
            scope.launch { syncTrustedNearby(onlyIfMyTurn = false, includeRoster = true) }
        }
    }

    /** Pair with a device on the LAN or in a roster listing. Prompts appear through [PairingUi]. */
    fun pairWith(id: String) {
        val device = nearby.value[id]
            ?: roster.value?.firstOrNull { it.id == id }?.takeIf { it.addresses.isNotEmpty() }
                ?.let { NearbyDevice(it.id, it.name, it.platform, host = "", port = it.port) }
        if (device == null) {
            statusFlow.update { it.copy(message = "That device is not nearby right now.") }
            return
        }
        scope.launch { connectAndSync(id, device.name, endpoints(id), mayPair = true) }
    }

    suspend fun remove(id: String) {
        store.peers.value.find { it.id == id }?.let {
            // The peer is kept with a removal time rather than deleted from the store.
            store.upsertPeer(it.copy(revokedAt = now()))
        }
        // Dropping it from the roster and nearby maps removes its row at once, since the row for
        // an untrusted peer needs one of them.
        roster.update { list -> list?.filter { it.id != id } }
        nearby.update { it - id }
    }

    // -- pairing completions (called by the UI) ----------------------------------------------

    fun allow() {
        approval?.complete(true)
    }

    fun deny() {
        approval?.complete(false)
    }

    fun enterCode(code: String) {
        codeEntry?.complete(code)
    }

    fun cancelPairing() {
        // Closing the link ends the session that owns the prompt, not only the prompt itself.
        approval?.complete(false)
        codeEntry?.complete(null)
        promptLink?.close()
        promptLink = null
    }

    // -- addresses ---------------------------------------------------------------------------

    /** Where to reach a peer: a nearby broadcast first, then the roster's addresses and port. */
    private fun endpoints(peerId: String): List<Pair<String, Int>> {
        val near = nearby.value[peerId]?.let { listOf(it.host to it.port) }.orEmpty()
        // Roster entries with no port yield no endpoints.
        val remote = roster.value?.firstOrNull { it.id == peerId }?.takeIf { it.port > 0 }
            ?.let { r -> r.addresses.map { it to r.port } }.orEmpty()
        // Nearby comes first and duplicates drop. Example: nearby ("h", 5000) plus roster ["h",
        // "k"] on 5000 gives [("h", 5000), ("k", 5000)].
        return (near + remote).distinct()
    }

    // -- PairingUi: forwarded to whatever session is currently asking ------------------------

    override suspend fun approve(deviceName: String, platform: String, onAccount: Boolean): Boolean {
        val deferred = CompletableDeferred<Boolean>()
        // Only the newest request is held here, so allow and deny complete just that one.
        approval = deferred
        promptFlow.value = PairingPrompt.Allow(deviceName, platform, onAccount)
        return deferred.await()
    }

    override suspend fun showCode(deviceName: String, code: String) {
        promptFlow.value = PairingPrompt.ShowCode(deviceName, code)
    }

    override suspend fun waiting(deviceName: String) {
        promptFlow.value = PairingPrompt.Waiting(deviceName)
    }

    override suspend fun askCode(deviceName: String, wrong: Boolean): String? {
        val deferred = CompletableDeferred<String?>()
        codeEntry = deferred
        promptFlow.value = PairingPrompt.EnterCode(deviceName, wrong)
        return deferred.await()
    }

    // Completing any pending request lets a suspended approve or askCode return instead of waiting
    // forever. Completing an already completed deferred does nothing.
    override fun done() {
        promptFlow.value = null
        approval?.complete(false)
        codeEntry?.complete(null)
        approval = null
        codeEntry = null
        promptLink = null
    }

    /** A [PairingUi] bound to one connection, remembered so the user can cancel it. */
    inner class SessionPairing(private val link: FrameLink) : PairingUi {
        override suspend fun approve(deviceName: String, platform: String, onAccount: Boolean) =
            owned { this@LanSyncService.approve(deviceName, platform, onAccount) }
        override suspend fun showCode(deviceName: String, code: String) =
            owned { this@LanSyncService.showCode(deviceName, code) }
        override suspend fun waiting(deviceName: String) = owned { this@LanSyncService.waiting(deviceName) }
        override suspend fun askCode(deviceName: String, wrong: Boolean) =
            owned { this@LanSyncService.askCode(deviceName, wrong) }
        override fun done() = this@LanSyncService.done()

        /**
         * Recording the link before prompting lets cancelPairing close the connection of the
         * session that is asking.
         */
        private inline fun <T> owned(block: () -> T): T {
            promptLink = link
            return block()
        }
    }

    // -- the actual work ---------------------------------------------------------------------

    /** Peers whose connection attempt is in flight, so one device is never dialled twice at once. */
    private val inFlight = mutableSetOf<String>()
    // Discovery, periodic and write-triggered passes record attempts from several threads at once.
    private val lastAttempt = ConcurrentHashMap<String, Long>()
    private val guard = Mutex()

    /**
     * Connect to each nearby trusted peer and replicate. With [onlyIfMyTurn] set this is the
     * automatic path: the device with the lower ID dials and the other waits, so two peers that
     * discover each other simultaneously sync once rather than opening two racing sessions.
     */
    private suspend fun syncTrustedNearby(onlyIfMyTurn: Boolean, includeRoster: Boolean = false) {
        val me = myId
        for (peer in store.peers.value.filter { it.trusted }) {
            // Without includeRoster only peers visible on the LAN are dialled; with it, any
            // trusted peer the roster gives an address for.
            if (peer.id !in nearby.value && !(includeRoster && endpoints(peer.id).isNotEmpty())) continue
            // Peer IDs are compared as strings, lexicographically, so exactly one side of any pair
            // passes this check on the automatic path.
            if (onlyIfMyTurn && me > peer.id) continue
            val nowMillis = now().toEpochMilliseconds()
            // A peer never attempted counts from 0 and always passes. Example: an attempt at
            // 100_000 blocks automatic retries until 120_000, so one at 110_000 is skipped.
            if (onlyIfMyTurn && nowMillis - (lastAttempt[peer.id] ?: 0L) < RETRY_GAP) continue
            // Manual and write-triggered passes skip the gap check but still record the time,
            // which pushes back the next automatic attempt.
            lastAttempt[peer.id] = nowMillis
            scope.launch { connectAndSync(peer.id, peer.name, endpoints(peer.id), mayPair = false) }
        }
    }

    private suspend fun connectAndSync(
        peerId: String,
        peerName: String,
        endpoints: List<Pair<String, Int>>,
        mayPair: Boolean,
    ) {
        // The claim is taken under the mutex, so two callers cannot both dial the same peer. A
        // second caller returns without reporting anything.
        val claimed = guard.withLock { inFlight.add(peerId) }
        if (!claimed) return
        try {
            // Endpoints are tried in order and the first that connects wins; a failed endpoint
            // just moves on. An empty list yields null.
            val link = endpoints.firstNotNullOfOrNull { (host, port) ->
                try {
                    transport.connect(host, port)
                } catch (_: Exception) {
                    null
                }
            }
            if (link == null) {
                statusFlow.update { it.copy(message = "Couldn't reach $peerName.") }
                return
            }
            session(Role.Client, link, mayPair)
        } finally {
            // The claim is released in finally, so a failed or cancelled attempt never blocks
            // later ones.
            guard.withLock { inFlight.remove(peerId) }
        }
    }

    // peerId is set only once the peer's hello arrives; a session that ends before that leaves
    // syncing untouched.
    private suspend fun session(role: Role, link: FrameLink, mayPair: Boolean): SyncOutcome {
        var peerId: String? = null
        val pairing = SessionPairing(link)
        val outcome = SyncSession(
            store = store,
            crypto = crypto,
            role = role,
            link = link,
            pairing = pairing,
            mayPair = mayPair,
            rosterKeys = { refreshed ->
                if (refreshed) runCatching { refresher?.refresh() }
                roster.value?.map { it.publicKey }?.toSet()
            },
            now = now,
            onPeer = { hello ->
                peerId = hello.deviceId
                syncing.update { it + hello.deviceId }
                statusFlow.update { it.copy(syncingWith = hello.name) }
            },
        ).run()

        peerId?.let { id -> syncing.update { it - id } }
        statusFlow.update {
            it.copy(
                syncingWith = null,
                lastSyncAt = if (outcome.ok) now() else it.lastSyncAt,
                message = outcome.failure ?: when {
                    outcome.paired -> "Paired with ${outcome.peerName}. Synced."
                    outcome.applied == 0 && outcome.sent == 0 -> "Up to date with ${outcome.peerName}."
                    else -> "Synced with ${outcome.peerName}."
                },
            )
        }
        return outcome
    }
}
