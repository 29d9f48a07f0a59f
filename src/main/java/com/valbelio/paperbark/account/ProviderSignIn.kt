package com.valbelio.paperbark.account

import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.drive.Pkce
import com.valbelio.paperbark.drive.toQuery
import com.valbelio.paperbark.sync.ApiResult
import com.valbelio.paperbark.sync.RecordsApi

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import io.ktor.http.content.TextContent

/**
 * Browser-based code sign-in with an OAuth provider: builds the authorise URL with PKCE and a
 * nonce, and turns the redirect it comes back on into a [ProviderAssertion].
 *
 * Providers without a browser flow are refused with an explanation instead.
 */
class ProviderSignIn(
    private val app: AccountApp,
    private val crypto: CryptoPrimitives,
    private val http: HttpClient = RecordsApi.defaultClient(),
) {
    /** Starts a code sign-in for [provider], or explains why it has to be done the native way. */
    fun begin(provider: AccountProvider): ApiResult<ProviderRequest> {
        if (!provider.hasBrowserFlow) {
            return ApiResult.Failed(
                "Signing in with ${provider.label} happens through ${provider.label}'s own sheet, not the browser.",
            )
        }

        val flow = ProviderFlow(
            provider = provider,
            pkce = Pkce.create(crypto),
            nonce = Nonce.create(crypto),
            redirectUri = app.redirectUri,
        )

        // The provider gets the possibly hashed nonce, while the flow keeps the raw one for the
        // assertion.
        val query = mapOf(
            "client_id" to app.clientId,
            "redirect_uri" to app.redirectUri,
            "response_type" to "code",
            "scope" to provider.scope,
            "code_challenge" to flow.pkce.challenge,
            "code_challenge_method" to flow.pkce.method,
            "state" to flow.pkce.state,
            "nonce" to flow.sentNonce,
        ).toQuery()

        // The caller must keep this flow and pass it to finish along with the redirect.
        return ApiResult.Ok(ProviderRequest("${provider.authorizeUrl}?$query", flow))
    }

    /** Finishes a code sign-in with the redirect it came back on, returning the assertion to send. */
    suspend fun finish(redirect: String, flow: ProviderFlow): ApiResult<ProviderAssertion> {
        val callback = when (val answered = flow.answered(redirect)) {
            is ApiResult.Ok -> answered.value
            is ApiResult.Failed -> return answered
        }

        // An ID token carried in the callback itself needs no code exchange.
        callback["id_token"]?.let { return ApiResult.Ok(ProviderAssertion(flow.provider, it, flow.rawNonce)) }

        val code = callback["code"]
            ?: return ApiResult.Failed("${flow.provider.label} sent no authorisation code back.")

        return exchange(code, flow)
    }

    private suspend fun exchange(code: String, flow: ProviderFlow): ApiResult<ProviderAssertion> {
        val form = buildMap {
            put("client_id", app.clientId)
            // The token endpoint expects the same redirect_uri the authorise request used, so this
            // takes the one stored on the flow rather than reading the app's current value.
            put("redirect_uri", flow.redirectUri)
            put("grant_type", "authorization_code")
            put("code", code)
            put("code_verifier", flow.pkce.verifier)

            // Only sent when the app has one.
            if (app.clientSecret.isNotEmpty()) put("client_secret", app.clientSecret)
        }.toQuery()

        return try {
            val response = http.post {
                url(flow.provider.tokenUrl)
                setBody(TextContent(form, ContentType.Application.FormUrlEncoded))
            }
            // The body is decoded before the status is checked so that error responses can still
            // supply the provider's own message; a body that is not valid JSON throws and ends up
            // in the catch below.
            val wire = RecordsApi.json.decodeFromString(TokenWire.serializer(), response.bodyAsText())

            when {
                !response.status.isSuccess() || wire.error.isNotEmpty() -> {
                    // The provider's description is preferred, then its bare error code, then
                    // generic text.
                    val detail = wire.description.ifEmpty { wire.error.ifEmpty { "That sign-in did not complete." } }
                    ApiResult.Failed(detail, response.status.value)
                }

                // Even a successful response fails here if it carries no ID token.
                wire.idToken.isEmpty() ->
                    ApiResult.Failed("${flow.provider.label} sent no identity back.")

                else ->
                    ApiResult.Ok(ProviderAssertion(flow.provider, wire.idToken, flow.rawNonce))
            }
        } catch (error: Exception) {
            // Network and decoding failures both land here, and a blank exception message is
            // replaced with readable text.
            ApiResult.Failed(error.message?.takeIf { it.isNotBlank() } ?: "Could not reach ${flow.provider.label}.")
        }
    }
}
