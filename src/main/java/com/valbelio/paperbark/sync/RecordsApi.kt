package com.valbelio.paperbark.sync

import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.KdfParams
import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.crypto.VaultRecord
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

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
    val kdf = KdfParams(salts.kdf.memoryKib, salts.kdf.iterations)
    val auth = crypto.argon2id(
        password,
        salts.saltAuth.unb64(),
        kdf.memoryKib,
        kdf.iterations,
    )
    return when (val r = signIn(email, auth)) {
        is ApiResult.Ok -> {
            val s = r.value
            val record = VaultRecord(
                salts.saltKek.unb64(),
                salts.saltAuth.unb64(),
                s.wrappedDek,
                s.wrappedDekRecovery,
                kdf,
            )
            try {
                ApiResult.Ok(Vault.unlock(crypto, password, record) to s)
            } catch (e: Exception) {
                ApiResult.Failed("Wrong email or password")
            }
        }
        is ApiResult.Failed -> r
    }
}

@OptIn(ExperimentalEncodingApi::class)
internal fun ByteArray.b64(): String = Base64.Default.encode(this)

@OptIn(ExperimentalEncodingApi::class)
private fun String.unb64(): ByteArray = Base64.Default.decode(this)
