/*
 * Turns sign-in and visibility changes into starting or stopping the local sync service and its
 * discovery, and keeps the account's Firestore device roster current. Each of signedIn, foreground
 * and stop updates a field and then calls settle. settle works out the wanted state and applies it
 * in a coroutine under a mutex, so a repeated request does not start or stop twice. Starting
 * publishes this device's entry and passes the listed roster to the service, and service-requested
 * and RosterRefresh refreshes reuse that same path.
 */
package com.valbelio.paperbark.android.sync

import android.content.Context
import android.os.Build
import android.provider.Settings

import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.valbelio.paperbark.account.DeviceRoster
import com.valbelio.paperbark.account.FirestoreApi
import com.valbelio.paperbark.android.core.AppConfig
import com.valbelio.paperbark.android.core.RosterRefresh
import com.valbelio.paperbark.crypto.AndroidCrypto
import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.lan.LanSyncService
import com.valbelio.paperbark.lan.RosterRefresher
import com.valbelio.paperbark.store.PaperbarkStore
import com.valbelio.paperbark.sync.ApiResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Runs the LAN sync server whenever the app is signed in and in the foreground,
 * keeping [LanSyncService] and [LanDiscovery] in step with that state.
 */
class LanSyncHost(
    private val context: Context,
    store: PaperbarkStore,
    private val scope: CoroutineScope,
    crypto: CryptoPrimitives = AndroidCrypto(),
) : RosterRefresh {

    val service = LanSyncService(store, crypto, scope)
    private val discovery = LanDiscovery(context, service)
    private val guard = Mutex()

    private var uid: String? = null
    /**
     * Defaults to true, so signedIn alone starts the server before any foreground call arrives.
     */
    private var foreground = true
    /**
     * Read and written only inside guard, and it records whether service and discovery are
     * currently started.
     */
    private var running = false

    init {
        // Roster refreshes requested by the service publish and re-list the roster.
        service.refreshesRosterWith(object : RosterRefresher {
            override suspend fun refresh() = publishAndList()
        })
    }

    fun signedIn(uid: String) {
        this.uid = uid
        settle()
    }

    fun foreground(on: Boolean) {
        foreground = on
        settle()
    }

    fun stop() {
        uid = null
        settle()
    }

    // ── RosterRefresh

    override fun refresh() {
        // Cancelling the previous job lets rapid refresh calls collapse into the latest one,
        // though cancellation only takes effect at a suspension point.
        refreshJob?.cancel()
        refreshJob = scope.launch { publishAndList() }
    }

    override fun remove(deviceId: String) {
        scope.launch {
            service.remove(deviceId)
            // The local removal above happens even when signed out or when no token is available,
            // and only the remote removal is skipped.
            val me = uid ?: return@launch
            val token = idToken() ?: return@launch
            val projectId = FirebaseApp.getInstance().options.projectId ?: return@launch
            withContext(Dispatchers.IO) {
                DeviceRoster(FirestoreApi(projectId, baseUrl = AppConfig.current.accountBaseUrl))
                    .remove(token, me, deviceId)
            }
        }
    }

    private var refreshJob: Job? = null

    // ── internals ────────────────────────────────────────────────────────

    private fun settle() {
        // Computed before launching, so the coroutine acts on the state at the moment of the call
        // rather than on later field changes.
        val settledRunning = uid != null && foreground
        scope.launch {
            guard.withLock {
                if (settledRunning && !running) {
                    running = true
                    val name = deviceName()
                    val port = service.start(name, "Android")
                    discovery.start(port, service.myId, name, "Android")
                    // Returns early without publishing if uid was cleared between settle and this
                    // point.
                    publishAndList()
                } else if (!settledRunning && running) {
                    running = false
                    discovery.stop()
                    service.stop()
                }
            }
        }
    }

    /** Publishes this device's roster entry, then hands the listed roster to the service. */
    private suspend fun publishAndList() {
        // A missing uid, token or project id each skip the whole refresh silently.
        val me = uid ?: return
        val token = idToken() ?: return
        val projectId = FirebaseApp.getInstance().options.projectId ?: return
        val roster = DeviceRoster(
            FirestoreApi(projectId, baseUrl = AppConfig.current.accountBaseUrl))
        withContext(Dispatchers.IO) {
            roster.publish(token, me, service.rosterEntry(LanAddresses.current()))
            (roster.list(token, me) as? ApiResult.Ok)?.value?.let { service.rosterUpdated(it) }
        }
    }

    private suspend fun idToken(): String? = try {
        // Passing false reuses the cached token unless it has expired, and any failure, including
        // no signed-in user, yields null.
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.await()?.token
    } catch (e: Exception) {
        null
    }

    /** The user-set global device name, or the model name when it is unset or blank. */
    private fun deviceName(): String {
        val global = Settings.Global.getString(context.contentResolver, "device_name")
            ?.takeIf { it.isNotBlank() }
        return global ?: Build.MODEL
    }
}
