package com.valbelio.paperbark.account

import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.b64
import com.valbelio.paperbark.crypto.unb64
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.store.PaperbarkJson
import com.valbelio.paperbark.store.PaperbarkStore
import com.valbelio.paperbark.sync.ApiResult
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject

/**
 * Keeps one account's practitioner settings and chart templates in step
 * between this library and Firestore.
 *
 * A step that fails is returned to the caller as soon as it happens; the
 * steps after it are not run.
 */
class AccountSync(
    private val store: PaperbarkStore,
    private val auth: AccountAuth,
    private val firestore: FirestoreApi,
    private val crypto: CryptoPrimitives,
    private val now: () -> Instant = { Clock.System.now() },
) {

    /**
     * Full reconciliation for an account. The order matters: the cloud
     * settings are pulled before ours are pushed, so a newer cloud edit is
     * applied before this device stamps its own.
     */
    suspend fun signedIn(credentials: AccountCredentials): ApiResult<AccountCredentials> {
        val token = when (val t = token(credentials)) {
            is ApiResult.Ok -> t.value
            is ApiResult.Failed -> return t
        }
        // The key must be settled before the template steps, which seal and open with it; pulled
        // and pushed settings carry the adopted key forward.
        var working = when (val adopted = adoptOrCreateKey(token, credentials)) {
            is ApiResult.Ok -> adopted.value
            is ApiResult.Failed -> return adopted
        }
        working = when (val pulled = pullSettings(token, working)) {
            is ApiResult.Ok -> pulled.value
            is ApiResult.Failed -> return pulled
        }
        working = when (val pushed = pushSettings(token, working)) {
            is ApiResult.Ok -> pushed.value
            is ApiResult.Failed -> return pushed
        }
        when (val done = pullTemplates(token, working)) {
            is ApiResult.Ok -> {}
            is ApiResult.Failed -> return done
        }
        when (val done = pushTemplates(token, working)) {
            is ApiResult.Ok -> {}
            is ApiResult.Failed -> return done
        }
        // The result carries the adopted key and latest settingsAt; the credentials passed in are
        // not changed.
        return ApiResult.Ok(working)
    }

    /** Pushes the current settings, stamped with the current time. */
    suspend fun settingsChanged(credentials: AccountCredentials): ApiResult<AccountCredentials> {
        val token = when (val t = token(credentials)) {
            is ApiResult.Ok -> t.value
            is ApiResult.Failed -> return t
        }
        // No pull happens first, so this overwrites the cloud settings even if they are newer.
        return pushSettings(token, credentials)
    }

    /** Pushes every current template. */
    suspend fun templatesChanged(credentials: AccountCredentials): ApiResult<AccountCredentials> {
        val token = when (val t = token(credentials)) {
            is ApiResult.Ok -> t.value
            is ApiResult.Failed -> return t
        }
        // The credentials come back unchanged; template pushes alter nothing in them.
        return when (val pushed = pushTemplates(token, credentials)) {
            is ApiResult.Ok -> ApiResult.Ok(credentials)
            is ApiResult.Failed -> pushed
        }
    }

    /**
     * Deletes everything this account owns in the online service: the
     * templates and devices collections document by document, then the
     * account key and profile documents. The first failure stops the
     * deletion and is returned; calling again finds whatever is left and
     * finishes the job.
     */
    suspend fun deleteEverything(credentials: AccountCredentials): ApiResult<Unit> {
        val token = when (val t = token(credentials)) {
            is ApiResult.Ok -> t.value
            is ApiResult.Failed -> return t
        }
        val uid = credentials.uid
        for (scope in listOf(Synced.Templates, Synced.Devices)) {
            val children = when (val listed = firestore.list(token, scope.path(uid))) {
                is ApiResult.Ok -> listed.value
                is ApiResult.Failed -> return listed
            }
            for (child in children) {
                when (val deleted = firestore.delete(token, scope.path(uid, child.id))) {
                    is ApiResult.Ok -> {}
                    is ApiResult.Failed -> return deleted
                }
            }
        }
        // The key and profile go last, so an interrupted run leaves the key behind while templates
        // sealed with it still remain, and a retry or sign-in can still read them.
        for (scope in listOf(Synced.AccountKey, Synced.Profile)) {
            when (val deleted = firestore.delete(token, scope.path(uid))) {
                is ApiResult.Ok -> {}
                is ApiResult.Failed -> return deleted
            }
        }
        return ApiResult.Ok(Unit)
    }

    private suspend fun token(credentials: AccountCredentials): ApiResult<String> {
        // An empty uid means nobody is signed in.
        if (credentials.uid.isEmpty()) {
            return ApiResult.Failed("Nobody is signed in.")
        }
        // A session with no uid passes this check, and idToken decides the outcome.
        val uid = auth.uid
        // the session is signed in as a different account than these credentials
        if (uid != null && uid != credentials.uid) {
            return ApiResult.Failed("Those settings belong to a different account.")
        }
        return auth.idToken()
    }

    private suspend fun adoptOrCreateKey(token: String, credentials: AccountCredentials): ApiResult<AccountCredentials> {
        // Adopt the account key this uid stored earlier, if any, rather than
        // overwriting it; only when there is none is a key written.
        when (val existing = firestore.get(token, Synced.AccountKey.path(credentials.uid))) {
            is ApiResult.Failed -> return existing
            is ApiResult.Ok -> {
                // A key document without a string "key" field counts as having no key, so one is
                // written below.
                val adopted = existing.value?.string("key")
                if (adopted != null) {
                    return ApiResult.Ok(credentials.copy(accountKey = adopted))
                }
            }
        }
        // A key already held locally is uploaded as is; only an empty one is replaced by 32 fresh
        // random bytes, base64 encoded (44 characters).
        val key = credentials.accountKey.ifEmpty { crypto.randomBytes(32).b64() }
        // The mask names only "key", so any other field on the key document is left untouched.
        return when (val written = firestore.merge(token, Synced.AccountKey.path(credentials.uid), mapOf("key" to FirestoreValue.string(key)), listOf("key"))) {
            is ApiResult.Ok -> ApiResult.Ok(credentials.copy(accountKey = key))
            is ApiResult.Failed -> written
        }
    }

    private suspend fun pullSettings(token: String, credentials: AccountCredentials): ApiResult<AccountCredentials> {
        val document = when (val fetched = firestore.get(token, Synced.Profile.path(credentials.uid))) {
            is ApiResult.Ok -> fetched.value
            is ApiResult.Failed -> return fetched
        } ?: return ApiResult.Ok(credentials)
        // A profile with no updatedAt is never applied.
        val cloudTime = document.epochMillis("updatedAt") ?: return ApiResult.Ok(credentials)
        // only a strictly newer cloud copy is applied
        if (cloudTime <= credentials.settingsAt) return ApiResult.Ok(credentials)
        val profile = document.strings("profile")
        val appearance = document.string("appearance")
        // A field absent from the cloud copy keeps its local value.
        store.updateSettings { s ->
            s.copy(
                appearance = appearance ?: s.appearance,
                practitionerName = profile["name"] ?: s.practitionerName,
                practiceName = profile["practice"] ?: s.practiceName,
                practitionerEmail = profile["email"] ?: s.practitionerEmail,
                practitionerPhone = profile["phone"] ?: s.practitionerPhone,
            )
        }
        // The stamp advances only when the cloud copy was applied.
        return ApiResult.Ok(credentials.copy(settingsAt = cloudTime))
    }

    private suspend fun pushSettings(token: String, credentials: AccountCredentials): ApiResult<AccountCredentials> {
        val settings = store.settings.value
        // settingsAt takes this stamp only after the write succeeds.
        val stamp = now().toEpochMilliseconds()
        val fields: Map<String, JsonObject> = mapOf(
            "profile" to FirestoreValue.map(
                mapOf(
                    "name" to FirestoreValue.string(settings.practitionerName),
                    "practice" to FirestoreValue.string(settings.practiceName),
                    "email" to FirestoreValue.string(settings.practitionerEmail),
                    "phone" to FirestoreValue.string(settings.practitionerPhone),
                ),
            ),
            "appearance" to FirestoreValue.string(settings.appearance),
            "updatedAt" to FirestoreValue.integer(stamp),
        )
        // Every field in the map must also be named here, or the mask leaves it unwritten.
        val masks = listOf("profile.name", "profile.practice", "profile.email", "profile.phone", "appearance", "updatedAt")
        // merge with a field mask: only these fields are written, the rest
        // of the document stays as it is
        return when (val written = firestore.merge(token, Synced.Profile.path(credentials.uid), fields, masks)) {
            is ApiResult.Ok -> ApiResult.Ok(credentials.copy(settingsAt = stamp))
            is ApiResult.Failed -> written
        }
    }

    private suspend fun pullTemplates(token: String, credentials: AccountCredentials): ApiResult<Unit> {
        // With no usable key, templates are neither pulled nor pushed, and the step still reports
        // success.
        val key = keyOf(credentials) ?: return ApiResult.Ok(Unit)
        val children = when (val listed = firestore.list(token, Synced.Templates.path(credentials.uid))) {
            is ApiResult.Ok -> listed.value
            is ApiResult.Failed -> return listed
        }
        for (child in children) {
            // a template already held at this id and version is skipped
            val version = child.long("version")?.toInt() ?: continue
            if (store.template(child.id, version) != null) continue
            val iv = child.string("iv") ?: continue
            val ciphertext = child.string("ciphertext") ?: continue
            // a wrong key fails the GCM tag and the document is skipped
            val json = open(key, iv, ciphertext) ?: continue
            val template = PaperbarkJson.tryDecodeTemplate(json) ?: continue
            // the id and version inside the bytes must match the document's
            if (template.id == child.id && template.version == version) {
                store.addTemplate(template)
            }
        }
        return ApiResult.Ok(Unit)
    }

    private suspend fun pushTemplates(token: String, credentials: AccountCredentials): ApiResult<Unit> {
        val key = keyOf(credentials) ?: return ApiResult.Ok(Unit)
        // One stamp is shared by every template written in this pass.
        val stamp = now().toEpochMilliseconds()
        // each template is written whole under its own id
        for (template in store.currentTemplates()) {
            // A failure stops the loop; templates already written stay written.
            when (val written = firestore.set(token, Synced.Templates.path(credentials.uid, template.id), seal(key, template, stamp))) {
                is ApiResult.Ok -> {}
                is ApiResult.Failed -> return written
            }
        }
        return ApiResult.Ok(Unit)
    }

    /** The account key bytes, or null if this library has no sane 32-byte key. */
    private fun keyOf(credentials: AccountCredentials): ByteArray? =
        try {
            // Yields null for an empty key, bad base64 or any length other than 32 bytes.
            credentials.accountKey.takeIf { it.isNotEmpty() }?.unb64()?.takeIf { it.size == 32 }
        } catch (_: Exception) { null }

    private fun seal(key: ByteArray, template: ChartTemplate, stamp: Long): Map<String, JsonObject> {
        // A fresh 12-byte IV for every seal, since GCM must never reuse an IV under the same key.
        val iv = crypto.randomBytes(12)
        val sealed = crypto.aesGcmSeal(key, iv, PaperbarkJson.encodeTemplate(template).encodeToByteArray())
        // only the template itself is encrypted; version and timestamp stay readable
        return mapOf(
            "version" to FirestoreValue.integer(template.version.toLong()),
            "iv" to FirestoreValue.string(iv.b64()),
            "ciphertext" to FirestoreValue.string(sealed.b64()),
            "updatedAt" to FirestoreValue.integer(stamp),
        )
    }

    private fun open(key: ByteArray, iv: String, ciphertext: String): String? =
        try {
            // Bad base64 throws and is caught here, so a damaged document is skipped rather than
            // failing the pull.
            crypto.aesGcmOpen(key, iv.unb64(), ciphertext.unb64())?.decodeToString()
        } catch (_: Exception) { null }
}
