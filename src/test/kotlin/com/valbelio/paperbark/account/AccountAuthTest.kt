/*
 * Checks that signing out while an ID-token refresh is still waiting for its answer leaves the
 * refresh failed and the account signed out. A local JSON server answers sign-in with a first
 * token and holds its /v1/token refresh on a latch, so the test can sign out after the refresh has
 * started but before its reply arrives.
 */
package com.valbelio.paperbark.account

import com.valbelio.paperbark.stubs.jsonServer
import com.valbelio.paperbark.sync.ApiResult
import java.util.concurrent.CountDownLatch
import kotlin.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountAuthTest {
    @Test
    fun aSignOutWhileATokenRefreshIsOutStands() = runBlocking {
        val refreshing = CompletableDeferred<Unit>()
        val answer = CountDownLatch(1)
        // Paths other than /v1/token get the sign-in reply, so one server handles both sign-in and
        // refresh.
        val server = jsonServer("/") { exchange ->
            200 to if (exchange.requestURI.path == "/v1/token") {
                refreshing.complete(Unit)
                // Holds this server thread until the test has signed out, so the "fresh" token
                // always arrives after signOut.
                answer.await()
                buildJsonObject { put("user_id", "u1"); put("id_token", "fresh"); put("expires_in", "3600") }
            } else {
                buildJsonObject { put("localId", "u1"); put("idToken", "first"); put("refreshToken", "r1"); put("expiresIn", "3600") }
            }
        }
        val url = "http://127.0.0.1:${server.address.port}"
        var clock = Instant.fromEpochSeconds(0)
        // Both the API and AccountAuth read the same mutable clock.
        val auth = AccountAuth(IdentityApi("key", identityBaseUrl = url, secureTokenBaseUrl = url, now = { clock }), now = { clock })
        auth.signIn("ada@example.org", "correct horse")
        // Two hours after a sign-in at 0 is past the 3600-second lifetime in the sign-in reply, so
        // idToken goes to the refresh endpoint.
        clock = Instant.fromEpochSeconds(7200)

        // Runs on the IO dispatcher so runBlocking's thread stays free to sign out while the
        // refresh waits.
        val token = async(Dispatchers.IO) { auth.idToken() }
        refreshing.await()
        auth.signOut()
        answer.countDown()

        // The late reply must not sign the user back in.
        assertTrue(token.await() is ApiResult.Failed)
        assertNull(auth.signedIn.value)
        assertNull(auth.uid)
        server.stop(0)
    }
}
