/*
 * Talks to a remote relay over HTTP to create intake links, poll them for submissions, acknowledge
 * collection and cancel them. Every request sends the app key header, and the per-link calls also
 * send that link's collect token. Error statuses and exceptions come back as Failed results, or
 * are dropped for the two delete calls. Coroutine cancellation is the exception and is rethrown.
 * The companion's configure() keeps error statuses from throwing, so each method can branch on the
 * status code, and sets up JSON bodies and timeouts.
 */
package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.IntakeLink
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The live [IntakeRelayClient].
 */
class KtorIntakeRelay(
    baseUrl: String,
    private val appKey: String,
    private val http: HttpClient,
) : IntakeRelayClient {

    private val base = baseUrl.trimEnd('/')

    /**
     * Builds its client from defaultClient(), while the primary constructor accepts any
     * HttpClient.
     */
    constructor(baseUrl: String, appKey: String) : this(baseUrl, appKey, defaultClient())

    override suspend fun createLink(
        template: ChartTemplate,
        publicKey: String,
        practitionerName: String,
        clientFirstName: String,
        expiresInDays: Int,
    ): CreateResult = try {
        val response = http.post("$base/v1/links") {
            header(APP_KEY, appKey)
            contentType(ContentType.Application.Json)
            setBody(
                CreateBody(
                    template = template,
                    pubKey = publicKey,
                    practitionerName = practitionerName,
                    clientFirstName = clientFirstName,
                    expiresInDays = expiresInDays,
                ),
            )
        }
        // Only 201 counts as success; even a 200 is reported as Failed with "Relay answered 200".
        if (response.status == HttpStatusCode.Created) {
            CreateResult.Created(response.body<CreatedLink>())
        } else {
            CreateResult.Failed("Relay answered ${response.status.value}")
        }
    } catch (e: CancellationException) {
        // Rethrown so cancelling the caller's coroutine is not swallowed by the generic catch
        // below and turned into a Failed result.
        throw e
    } catch (e: Exception) {
        // Any other exception, including a response body that fails to deserialize, becomes
        // Failed; a null message falls back to "Network error".
        CreateResult.Failed(e.message ?: "Network error")
    }

    override suspend fun collect(link: IntakeLink): CollectResult = try {
        val response = http.get("$base/v1/links/${link.id}/collect") {
            header(APP_KEY, appKey)
            header(COLLECT_TOKEN, link.collectToken)
        }
        // 204 means nothing has been submitted yet and 404 means the link no longer exists; any
        // other status, such as 500, is Failed.
        when (response.status) {
            HttpStatusCode.OK -> CollectResult.Received(response.body<Submission>())
            HttpStatusCode.NoContent -> CollectResult.Pending
            HttpStatusCode.NotFound -> CollectResult.Gone
            else -> CollectResult.Failed("Relay answered ${response.status.value}")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        CollectResult.Failed(e.message ?: "Network error")
    }

    override suspend fun confirmCollected(link: IntakeLink) {
        try {
            // The response status is not checked, so an error answer is ignored just like a thrown
            // exception.
            http.delete("$base/v1/links/${link.id}/collect") {
                header(APP_KEY, appKey)
                header(COLLECT_TOKEN, link.collectToken)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Best effort; failures are ignored.
        }
    }

    override suspend fun cancel(link: IntakeLink) {
        try {
            // Deletes the link itself rather than its collect resource, but still sends the
            // collect token.
            http.delete("$base/v1/links/${link.id}") {
                header(APP_KEY, appKey)
                header(COLLECT_TOKEN, link.collectToken)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Best effort; failures are ignored.
        }
    }

    /**
     * Serialized through the ContentNegotiation JSON installed in configure().
     */
    @Serializable
    private data class CreateBody(
        val template: ChartTemplate,
        val pubKey: String,
        val practitionerName: String,
        val clientFirstName: String,
        val expiresInDays: Int,
    )

    companion object {
        const val APP_KEY = "X-App-Key"
        const val COLLECT_TOKEN = "X-Collect-Token"

        internal val json: Json = paperbarkJson

        internal fun defaultClient() = HttpClient { configure() }

        internal fun HttpClientConfig<*>.configure() {
            // Off so that error responses return normally and the methods above can branch on
            // their status instead of catching an exception.
            expectSuccess = false
            install(ContentNegotiation) { json(json) }
            install(HttpTimeout) {
                // Request, connect and socket limits are all 15 seconds.
                requestTimeoutMillis = 15_000
                connectTimeoutMillis = 15_000
                socketTimeoutMillis = 15_000
            }
        }
    }
}
