/*
 * Routes diagnostics through one collector whose JSON batches go out through a lazily built HTTP
 * client; configure sets the endpoint and opt-in, report logs outcomes, and begin opens timed
 * spans.
 */
package com.valbelio.paperbark.diagnostics

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The diagnostics client, backed by a dedicated no-cookie/no-auth/no-redirect/no-retry
 * HTTP client that posts collected events as JSON.
 */
object Diagnostics {
    const val URL = "https://diagnostics-host.example/diagnostics/v1/events"

    /** Where batches are posted; [configure] sets it from the app's settings. */
    @Volatile private var url = URL

    /**
     * SupervisorJob keeps one failed send from cancelling the scope's other work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Built on first post; expectSuccess false means error statuses return normally instead of
     * throwing.
     */
    private val client: HttpClient by lazy {
        diagnosticsHttpClient().config {
            followRedirects = false
            expectSuccess = false
            install(HttpTimeout) {
                requestTimeoutMillis = 5_000
                connectTimeoutMillis = 3_000
                socketTimeoutMillis = 5_000
            }
        }
    }
    /**
     * The collector hands each serialized body here; url is read on every call, so a later
     * configure changes where later posts go.
     */
    private val collector = DiagnosticCollector(scope) { body ->
        client.post(url) {
            header("User-Agent", "PaperbarkDiagnostics/1")
            header("Cache-Control", "no-store")
            setBody(TextContent(body, ContentType.Application.Json))
        }
        Unit
    }

    fun configure(platform: String, appVersion: String, osMajor: Int, enabled: Boolean, url: String = URL) {
        this.url = url
        collector.configure(platform, appVersion, osMajor, enabled)
    }

    fun setEnabled(enabled: Boolean) = collector.setEnabled(enabled)

    /**
     * A duration of -1 marks an event with no measured time.
     */
    fun report(metric: String, outcome: String, durationMs: Long = -1) =
        collector.report(metric, outcome, durationMs)

    /**
     * The period is captured now; if it is null, the span's finish reports nothing.
     */
    fun begin(metric: String): DiagnosticSpan = DiagnosticSpan(metric, collector, collector.period())
}
