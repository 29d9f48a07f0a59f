/*
 * Fetches the update policy document over HTTP and turns the result into an UpdateCheck. A 200
 * response's body goes to UpdatePolicies.evaluate with the caller's platform and version. Any
 * other status, or any exception other than cancellation, yields UpdatePolicies.unavailable().
 */
package com.valbelio.paperbark.updates

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException

class AppUpdatePolicy(
    private val http: HttpClient = defaultClient(),
    private val policyUrl: String = POLICY_URL,
) {
    suspend fun check(
        platform: String,
        currentVersion: String,
    ): UpdateCheck =
        try {
            val response: HttpResponse = http.get(policyUrl) {
                header("Accept", "application/json")
                header("Cache-Control", "no-cache")
            }
            // Only exactly 200 counts, so a redirect status such as 302 is returned as is by
            // defaultClient and ends as unavailable.
            if (response.status.value == 200) {
                UpdatePolicies.evaluate(platform, currentVersion, response.bodyAsText())
            } else {
                UpdatePolicies.unavailable()
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            UpdatePolicies.unavailable()
        }

    companion object {
        const val POLICY_URL = "https://updates.example/app-versions.json"

        fun defaultClient() = HttpClient {
            followRedirects = false
            install(HttpTimeout) {
                requestTimeoutMillis = 8_000
                connectTimeoutMillis = 5_000
                socketTimeoutMillis = 8_000
            }
        }
    }
}
