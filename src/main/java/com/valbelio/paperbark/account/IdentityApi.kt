package com.valbelio.paperbark.account

import com.valbelio.paperbark.drive.toQuery
import com.valbelio.paperbark.sync.ApiResult
import com.valbelio.paperbark.sync.RecordsApi
import io.ktor.client.HttpClient
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import io.ktor.http.content.TextContent
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * The Identity Toolkit REST surface Paperbark uses: sign up, sign in (password and federated), reset,
 * delete, and token refresh.
 *
 * Errors reach the UI translated into the app's own vocabulary; a code with no translation is shown as is.
 *
 * @param apiKey the Firebase web API key that names the project to sign in against.
 */
class IdentityApi(
    private val apiKey: String,
    private val http: HttpClient = RecordsApi.defaultClient(),
    identityBaseUrl: String = IDENTITY_BASE,
    secureTokenBaseUrl: String = SECURE_TOKEN_BASE,
    private val now: () -> Instant = { Clock.System.now() },
) {

    private val identity = identityBaseUrl.trimEnd('/')
    private val secureToken = secureTokenBaseUrl.trimEnd('/')

    /** Create an email account. */
    suspend fun signUp(email: String, password: String): ApiResult<AccountSession> =
        session("$identity/v1/accounts:signUp", RecordsApi.json.encodeToString(PasswordBody(email, password)))

    /** Sign in with email and password. */
    suspend fun signIn(email: String, password: String): ApiResult<AccountSession> =
        session(
            "$identity/v1/accounts:signInWithPassword",
            RecordsApi.json.encodeToString(PasswordBody(email, password)),
        )

    /**
     * Sign in with an ID token a provider has already issued. The nonce is sent only when one is given.
     *
     * @param requestUri the `origin` the sign-in came from.
     */
    suspend fun signInWithIdp(
        providerId: String,
        idToken: String,
        rawNonce: String = "",
        requestUri: String = LOCAL_REQUEST_URI,
    ): ApiResult<AccountSession> {
        val credential = buildMap {
            put("id_token", idToken)
            put("providerId", providerId)
            if (rawNonce.isNotEmpty()) put("nonce", rawNonce)
        }
        return session(
            "$identity/v1/accounts:signInWithIdp",
            RecordsApi.json.encodeToString(IdpBody(postBody = credential.toQuery(), requestUri = requestUri)),
        )
    }

    /** Send a reset link. An address with no account returns success, so the reply does not reveal who holds an account. */
    suspend fun sendPasswordReset(email: String): ApiResult<Unit> {
        val answer = post("$identity/v1/accounts:sendOobCode", json(OobBody(requestType = "PASSWORD_RESET", email = email)))
        return if (answer.ok || answer.code == "EMAIL_NOT_FOUND") ApiResult.Ok(Unit) else answer.failed()
    }

    /** Delete the account. The service needs a sign-in fresh enough to prove who asks. */
    suspend fun deleteAccount(idToken: String): ApiResult<Unit> {
        val answer = post(
            url = "$identity/v1/accounts:delete",
            body = TextContent(
                RecordsApi.json.encodeToString(IdTokenBody(idToken)),
                ContentType.Application.Json,
            ),
        )
        return if (answer.ok) ApiResult.Ok(Unit) else answer.failed()
    }

    /**
     * Exchange a refresh token for a fresh ID token. The old refresh token is kept when the
     * response carries none.
     *
     * @param email carried over because the refresh response does not name the account.
     */
    suspend fun refresh(refreshToken: String, email: String = ""): ApiResult<AccountSession> {
        val body = mapOf(
            "grant_type" to "refresh_token",
            "refresh_token" to refreshToken,
        ).toQuery()
        val answer = post(
            url = "$secureToken/v1/token",
            body = TextContent(body, ContentType.Application.FormUrlEncoded),
        )
        if (!answer.ok) return answer.failed()
        return decode<RefreshWire>(answer.text).map {
            AccountSession(
                uid = it.userId,
                email = email,
                idToken = it.idToken,
                refreshToken = it.refreshToken.ifEmpty { refreshToken },
                expiresAt = expiryOf(it.expiresIn),
            )
        }
    }

    private suspend fun session(url: String, body: String): ApiResult<AccountSession> {
        val answer = post(url, TextContent(body, ContentType.Application.Json))
        if (!answer.ok) return answer.failed()
        return decode<SessionWire>(answer.text).map {
            AccountSession(
                uid = it.localId,
                email = it.email,
                idToken = it.idToken,
                refreshToken = it.refreshToken,
                expiresAt = expiryOf(it.expiresIn),
            )
        }
    }

    private fun expiryOf(expiresIn: String): Long =
        now().toEpochMilliseconds() + (expiresIn.toLongOrNull() ?: 3600L) * 1000

    private fun json(body: OobBody): TextContent =
        TextContent(RecordsApi.json.encodeToString(body), ContentType.Application.Json)

    private suspend fun post(url: String, body: TextContent): Answer =
        try {
            val response = http.post(url) {
                parameter("key", apiKey)
                setBody(body)
            }
            val text = response.bodyAsText()
            Answer(
                ok = response.status.isSuccess(),
                text = text,
                status = response.status.value,
                code = if (response.status.isSuccess()) "" else codeOf(text),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Answer(
                ok = false,
                text = "",
                status = null,
                code = e.message?.ifBlank { null } ?: "Could not reach the account service.",
            )
        }

    private inline fun <reified T> decode(text: String): ApiResult<T> =
        try {
            ApiResult.Ok(RecordsApi.json.decodeFromString<T>(text))
        } catch (e: Exception) {
            ApiResult.Failed("The account service sent something Paperbark could not read.")
        }

    private inline fun <I, O> ApiResult<I>.map(block: (I) -> O): ApiResult<O> = when (this) {
        is ApiResult.Ok -> ApiResult.Ok(block(value))
        is ApiResult.Failed -> this
    }

    private class Answer(val ok: Boolean, val text: String, val status: Int?, val code: String) {
        fun failed() = ApiResult.Failed(reasonOf(code, status), status)
    }

    companion object {
        const val IDENTITY_BASE = "https://identitytoolkit.googleapis.com"
        const val SECURE_TOKEN_BASE = "https://securetoken.googleapis.com"
        const val LOCAL_REQUEST_URI = "http://localhost"

        /** The service's own error code, read out of its JSON error envelope. */
        internal fun codeOf(body: String): String {
            return try {
                RecordsApi.json.decodeFromString<ErrorWire>(body).error.message.substringBefore(" :").trim()
            } catch (e: Exception) {
                ""
            }
        }

        /**
         * The project's raw codes, in the app's own vocabulary. An unknown code is shown as is
         * rather than flattened into something it is not.
         */
        internal fun reasonOf(code: String, status: Int?): String = when (code) {
            "EMAIL_EXISTS" -> "That email already has an account. Sign in instead."
            "EMAIL_NOT_FOUND", "INVALID_PASSWORD", "INVALID_LOGIN_CREDENTIALS" -> "Wrong email or password."
            "INVALID_EMAIL", "MISSING_EMAIL" -> "That does not look like an email address."
            "MISSING_PASSWORD" -> "Enter your password."
            "WEAK_PASSWORD" -> "That password is too short. Six characters at least."
            "USER_DISABLED" -> "That account has been turned off."
            "TOO_MANY_ATTEMPTS_TRY_LATER" -> "Too many attempts. Try again in a few minutes."
            "OPERATION_NOT_ALLOWED" -> "That way of signing in is turned off for this project."
            "CREDENTIAL_TOO_OLD_LOGIN_AGAIN" -> "For your security, sign in again before deleting your account."
            "INVALID_REFRESH_TOKEN", "TOKEN_EXPIRED", "USER_NOT_FOUND" -> "That sign-in has expired. Sign in again."
            "INVALID_ID_TOKEN" -> "That sign-in is no longer valid. Sign in again."
            "INVALID_IDP_RESPONSE", "MISSING_OR_INVALID_NONCE" -> "That sign-in did not complete. Try again."
            "" -> "The account service answered ${status ?: 0}."
            else -> code
        }
    }
}
