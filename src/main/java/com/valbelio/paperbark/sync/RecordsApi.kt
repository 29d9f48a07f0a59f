/*
 * Wraps the sync server's HTTP endpoints in suspend functions that return an ApiResult instead of
 * throwing, and adds an unlock routine built on two of them. Each endpoint method builds one Ktor
 * request against the trimmed base URL and hands it to the private call helper, which folds
 * transport exceptions, error statuses and decoded bodies into that one result type. Calls that
 * need a session attach the token through the bearer extension. Byte fields such as salts and the
 * auth key travel as Base64 text, encoded by b64 and decoded by unb64. Unlocking must fetch the
 * salts before signing in, because the auth key is derived from the salt and KDF settings they
 * return.
 */
package com.valbelio.paperbark.sync

import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.Envelope
import com.valbelio.paperbark.crypto.KdfParams
import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.crypto.VaultRecord
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** A thin client for the paperbark-sync server. */
class RecordsApi(
    baseUrl: String,
    private val http: HttpClient = defaultClient(),
) {
    private val base = baseUrl.trimEnd('/')

    /**
     * The email goes as a query parameter, which Ktor URL-encodes; the answer supplies the salts
     * and KDF settings that must be known before signIn.
     */
    suspend fun salts(email: String): ApiResult<SaltsResponse> = call {
        http.get("$base/v1/accounts/salts") {
            parameter("email", email)
        }
    }

    /**
     * The body carries both salts and the auth key as Base64 text, both wrapped keys as envelopes
     * and the KDF settings copied into KdfWire; it has no password field.
     */
    suspend fun createAccount(email: String, record: VaultRecord, authKey: ByteArray): ApiResult<Unit> =
        call {
            http.post("$base/v1/accounts") {
                contentType(ContentType.Application.Json)
                setBody(
                    CreateAccountBody(
                        email = email,
                        saltKek = record.saltKek.b64(),
                        saltAuth = record.saltAuth.b64(),
                        authKey = authKey.b64(),
                        wrappedDek = record.wrappedDek,
                        wrappedDekRecovery = record.wrappedDekRecovery,
                        kdf = KdfWire(record.kdf.memoryKib, record.kdf.iterations),
                    ),
                )
            }
        }

    suspend fun signIn(email: String, authKey: ByteArray): ApiResult<SessionResponse> = call {
        http.post("$base/v1/sessions") {
            contentType(ContentType.Application.Json)
            setBody(SignInBody(email = email, authKey = authKey.b64()))
        }
    }

    suspend fun signOut(token: String): ApiResult<Unit> = call {
        http.delete("$base/v1/sessions") {
            bearer(token)
        }
    }

    suspend fun deleteAccount(token: String): ApiResult<Unit> = call {
        http.delete("$base/v1/accounts") {
            bearer(token)
        }
    }

    /**
     * The since value is sent unchanged as a query parameter, and its meaning is left to the
     * server.
     */
    suspend fun pull(token: String, since: Long): ApiResult<ItemsResponse> = call {
        http.get("$base/v1/items") {
            bearer(token)
            parameter("since", since)
        }
    }

    /**
     * Because the shared Json has encodeDefaults on, a null blindIndex is still written into the
     * body as an explicit null.
     */
    suspend fun push(token: String, id: String, kind: String, envelope: Envelope, blindIndex: String? = null): ApiResult<Unit> =
        call {
            http.put("$base/v1/items/$id") {
                bearer(token)
                contentType(ContentType.Application.Json)
                setBody(PutItemBody(kind = kind, envelope = envelope, blindIndex = blindIndex))
            }
        }

    suspend fun delete(token: String, id: String): ApiResult<Unit> = call {
        http.delete("$base/v1/items/$id") {
            bearer(token)
        }
    }

    suspend fun search(token: String, blindIndex: String): ApiResult<SearchResponse> = call {
        http.get("$base/v1/items/search") {
            bearer(token)
            // The blind index goes under the query name "token", which is separate from the
            // session token carried in the Authorization header.
            parameter("token", blindIndex)
        }
    }

    private fun HttpRequestBuilder.bearer(token: String) {
        header("Authorization", "Bearer $token")
    }

    /**
     * Runs a request, mapping network failure, a server error and a successful body
     * onto one [ApiResult].
     */
    private suspend inline fun <reified T> call(block: () -> HttpResponse): ApiResult<T> =
        try {
            val response = block()
            when {
                // A 204 carries no body, so it is answered before any decoding is tried: Unit for a
                // call typed as Unit, and a failure for a call that needs a body.
                response.status == HttpStatusCode.NoContent ->
                    if (T::class == Unit::class) ApiResult.Ok(Unit as T)
                    else ApiResult.Failed("Server answered ${response.status.value}", response.status.value)
                // For any other 2xx status, a Unit call never reads the body; otherwise
                // ContentNegotiation decodes it as T. A decoding error throws into the catch below
                // and becomes a Failed carrying only a message.
                response.status.isSuccess() -> {
                    val value: T = if (T::class == Unit::class) Unit as T else response.body()
                    ApiResult.Ok(value)
                }
                else -> ApiResult.Failed(errorOf(response), response.status.value)
            }
        } catch (failure: Exception) {
            // This catch also receives timeouts raised by HttpTimeout; a failure without a message
            // is reported as "Network error".
            ApiResult.Failed(failure.message ?: "Network error")
        }

    /**
     * Expects a flat JSON object of string values, so {"error":"bad token"} yields "bad token". A
     * body that is not JSON, has a non-string value or lacks the key falls back to "Server
     * answered" plus the status, for example "Server answered 401".
     */
    private suspend fun errorOf(r: HttpResponse): String = try {
        val body: String = r.body()
        json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), body)["error"]
            ?: "Server answered ${r.status.value}"
    } catch (_: Exception) {
        "Server answered ${r.status.value}"
    }

    companion object {
        /**
         * ignoreUnknownKeys lets responses carry fields the wire classes do not declare. The same
         * instance serves content negotiation and errorOf.
         */
        internal val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        fun defaultClient(): HttpClient = HttpClient { configure() }

        /**
         * Installs the JSON codec and the timeouts.
         *
         * `expectSuccess` stays off, so error statuses come back as responses
         * rather than as thrown exceptions.
         */
        internal fun HttpClientConfig<*>.configure() {
            expectSuccess = false
            install(ContentNegotiation) { json(json) }
            // The connect attempt may take up to 15 seconds. The whole request and any pause
            // between socket reads may each take up to 30 seconds.
            install(HttpTimeout) {
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 15_000
                socketTimeoutMillis = 30_000
            }
        }
    }

    @Serializable
    private data class PutItemBody(val kind: String, val envelope: Envelope, val blindIndex: String? = null)

    @Serializable
    private data class SignInBody(val email: String, val authKey: String)

    @Serializable
    private data class CreateAccountBody(
        val email: String,
        val saltKek: String,
        val saltAuth: String,
        val authKey: String,
        val wrappedDek: Envelope,
        val wrappedDekRecovery: Envelope,
        val kdf: KdfWire,
    )
}

/**
 * End-to-end unlock: fetch the salts, derive the auth verifier from the
 * password with Argon2id, prove identity to the server, then unlock the
 * vault with the returned wrapped keys. A failure in either call is passed
 * through unchanged; a vault that fails to unlock is reported as a wrong
 * email or password.
 */
suspend fun RecordsApi.unlock(
    crypto: CryptoPrimitives,
    email: String,
    password: String,
): ApiResult<Pair<Vault, SessionResponse>> {
    val salts = when (val r = salts(email)) {
        is ApiResult.Ok -> r.value
        is ApiResult.Failed -> return r
    }
    // One KdfParams value is used twice: for deriving the auth key here and for the VaultRecord
    // built after sign-in.
    val kdf = KdfParams(salts.kdf.memoryKib, salts.kdf.iterations)
    // Only the auth salt is used at this step; the KEK salt is kept for the vault record.
    val auth = crypto.argon2id(
        password,
        salts.saltAuth.unb64(),
        kdf.memoryKib,
        kdf.iterations,
    )
    // A sign-in failure is returned as is, with the server's message and status.
    return when (val r = signIn(email, auth)) {
        is ApiResult.Ok -> {
            val s = r.value
            // The salts come from the first call and the wrapped keys from the session response,
            // so the record reflects both answers.
            val record = VaultRecord(
                salts.saltKek.unb64(),
                salts.saltAuth.unb64(),
                s.wrappedDek,
                s.wrappedDekRecovery,
                kdf,
            )
            // Any exception thrown while unlocking is reported with the same message and no status
            // code, whatever its cause.
            try {
                ApiResult.Ok(Vault.unlock(crypto, password, record) to s)
            } catch (e: Exception) {
                ApiResult.Failed("Wrong email or password")
            }
        }
        is ApiResult.Failed -> r
    }
}

/**
 * Base64.Default uses the standard alphabet with padding, and unb64 decodes the same form.
 */
@OptIn(ExperimentalEncodingApi::class)
internal fun ByteArray.b64(): String = Base64.Default.encode(this)

@OptIn(ExperimentalEncodingApi::class)
private fun String.unb64(): ByteArray = Base64.Default.decode(this)
