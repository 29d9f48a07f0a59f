/*
 * Turns a signed-in user's Pro lease into a live Boolean flow by reading the lease through an API
 * and checking it against the clock. One loop owns the lease and tick counter. A shared companion
 * counter lets any caller force the next pass to re-read. The flow ends with false once the
 * current user no longer matches the uid, and repeated values are dropped.
 */
package com.valbelio.paperbark.android.sync

import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.valbelio.paperbark.account.AccountEntitlement
import com.valbelio.paperbark.account.FirestoreApi
import com.valbelio.paperbark.account.ProLease
import com.valbelio.paperbark.android.core.AppConfig
import com.valbelio.paperbark.sync.ApiResult
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

/** Live account Pro access. Emits once per second; the lease is re-read every 60 ticks,
 * or immediately after [Companion.requestRefresh]. */
class AccountProAccess {
    fun access(uid: String): Flow<Boolean> = flow {
        var lease = ProLease()
        var seenRevision = revision.get()
        // With no project id, the flow completes without emitting anything.
        val projectId = FirebaseApp.getInstance().options.projectId ?: return@flow
        val api = FirestoreApi(projectId, baseUrl = AppConfig.current.accountBaseUrl)
        val entitlement = AccountEntitlement(api)
        var tick = 0
        while (true) {
            if (FirebaseAuth.getInstance().currentUser?.uid != uid) {
                emit(false)
                return@flow
            }
            // Tick 0 reads at once, so ticks 0, 60 and 120 all read, as does any pass after the
            // revision moved.
            val immediate = tick++ % 60 == 0 || seenRevision != revision.get()
            if (immediate) {
                seenRevision = revision.get()
                val result = try {
                    withTimeoutOrNull(15_000) {
                        val current = FirebaseAuth.getInstance().currentUser
                            ?: return@withTimeoutOrNull null
                        val freshToken = current.getIdToken(false).await().token
                            ?: return@withTimeoutOrNull null
                        entitlement.read(freshToken, uid)
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                    null
                }
                if (result is ApiResult.Ok) {
                    lease = result.value
                }
            }
            // Checked again because the read can suspend for up to 15 seconds, during which the
            // user may sign out.
            if (FirebaseAuth.getInstance().currentUser?.uid != uid) {
                emit(false)
                return@flow
            }
            emit(lease.active(System.currentTimeMillis()))
            delay(1_000)
        }
    }.distinctUntilChanged()

    companion object {
        internal val revision = AtomicLong()
        fun requestRefresh() { revision.incrementAndGet() }
    }
}
