package com.valbelio.paperbark.account

import com.valbelio.paperbark.sync.ApiResult
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Who is signed in: holds the current session and publishes its user.
 */
class AccountAuth(
    private val api: IdentityApi,
    private val now: () -> Instant = { Clock.System.now() },
) {
    private var session: AccountSession? = null

    private val user = MutableStateFlow<AccountUser?>(null)
    val signedIn: StateFlow<AccountUser?> = user.asStateFlow()

    /** The signed-in account's uid; null when nobody is signed in. */
    val uid: String?
        get() = session?.uid

    /**
     * One exchange in flight at a time, and token reads queue behind it.
     */
    private val mutex = Mutex()

    // Bumped by each sign-out; an exchange that was in flight across one is not kept.
    private var signOuts = 0

    // Email is trimmed, but the password is passed as given.
    suspend fun signUp(email: String, password: String): ApiResult<AccountUser> =
        adopt(signOuts, api.signUp(email.trim(), password))

    suspend fun signIn(email: String, password: String): ApiResult<AccountUser> =
        adopt(signOuts, api.signIn(email.trim(), password))

    suspend fun signInWithAssertion(assertion: ProviderAssertion): ApiResult<AccountUser> =
        adopt(signOuts, api.signInWithIdp(assertion.provider.providerId, assertion.idToken, assertion.rawNonce))

    /** Re-enter the app from a remembered refresh token. */
    suspend fun resume(credentials: AccountCredentials): ApiResult<AccountUser> =
        adopt(signOuts, api.refresh(credentials.refreshToken, credentials.email))

    suspend fun sendPasswordReset(email: String): ApiResult<Unit> = api.sendPasswordReset(email.trim())

    // Takes no lock, so it can run while a refresh is pending.
    fun signOut() {
        signOuts++
        session = null
        user.value = null
    }

    /**
     * Delete the account on the server, then sign out.
     */
    suspend fun deleteAccount(): ApiResult<Unit> {
        // A failure getting a token is returned unchanged and nothing is deleted.
        val token = when (val result = idToken()) {
            is ApiResult.Ok -> result.value
            is ApiResult.Failed -> return result
        }

        return when (val deleted = api.deleteAccount(token)) {
            is ApiResult.Ok -> {
                // Clears local state only after the server confirms; a failed delete keeps the
                // session.
                signOut()
                ApiResult.Ok(Unit)
            }
            is ApiResult.Failed -> deleted
        }
    }

    /**
     * A currently-valid ID token, refreshing first if needed.
     */
    suspend fun idToken(): ApiResult<String> = mutex.withLock {
        val current = session ?: return ApiResult.Failed("Nobody is signed in.")

        // The expiry check uses the injected clock, in epoch milliseconds.
        if (!current.isExpired(now().toEpochMilliseconds())) {
            return ApiResult.Ok(current.idToken)
        }

        // The refresh runs under the lock, so callers arriving meanwhile wait and then read the
        // refreshed session rather than refreshing again.
        when (val refreshed = api.refresh(current.refreshToken, current.email)) {
            is ApiResult.Ok -> {
                // A sign-out while the refresh was out stands.
                if (session !== current) return ApiResult.Failed("Nobody is signed in.")
                keep(refreshed.value)
                ApiResult.Ok(refreshed.value.idToken)
            }
            is ApiResult.Failed -> {
                // Only a failure with a status signs out; one without keeps the session.
                if (refreshed.status != null) signOut()
                refreshed
            }
        }
    }

    /** The credentials worth remembering, or null to remember nothing. */
    fun credentials(previous: AccountCredentials? = null): AccountCredentials? =
        session?.let { AccountCredentials.of(it, previous) }

    // The API call in the argument finishes before the lock is taken, so only storing its session
    // is serialized, not the exchange itself. [since] is the sign-out count read before the call.
    private suspend fun adopt(since: Int, result: ApiResult<AccountSession>): ApiResult<AccountUser> = mutex.withLock {
        when (result) {
            is ApiResult.Ok -> {
                if (since != signOuts) return ApiResult.Failed("Nobody is signed in.")
                keep(result.value)
                ApiResult.Ok(result.value.user)
            }
            is ApiResult.Failed -> result
        }
    }

    // Both callers hold the mutex here; session and published user change together.
    private fun keep(fresh: AccountSession) {
        // When the exchange returns no address, carry over the one already known.
        val kept = if (fresh.email.isEmpty()) fresh.copy(email = session?.email ?: "") else fresh

        session = kept
        user.value = kept.user
    }
}
