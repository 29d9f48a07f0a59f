/*
 * Builds an OkHttp-backed Ktor client that stores no cookies, answers no auth or proxy challenges,
 * follows no redirects and does not retry failed connections.
 */
package com.valbelio.paperbark.diagnostics

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import okhttp3.Authenticator
import okhttp3.CookieJar

/** A separate, stateless OkHttp-backed Ktor client for telemetry only. */
internal fun diagnosticsHttpClient(): HttpClient = HttpClient(OkHttp) {
    engine {
        config {
            cookieJar(CookieJar.NO_COOKIES)
            authenticator(Authenticator.NONE)
            proxyAuthenticator(Authenticator.NONE)
            retryOnConnectionFailure(false)
            followRedirects(false)
            followSslRedirects(false)
        }
    }
}
