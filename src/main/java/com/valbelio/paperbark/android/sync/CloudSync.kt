/*
 * Keeps a signed-in account's settings and chart templates in step with remote documents reached
 * through AccountDocuments. Every public entry point runs its work on the IO dispatcher under one
 * mutex, and failures are logged instead of thrown. On sign-in the code first fixes the per-uid
 * account key in the encrypted prefs. It then pulls and pushes settings by comparing updatedAt
 * against a locally stored apply time, then pulls and pushes templates as AES-GCM sealed JSON. The
 * shared uid field gates the change hooks and selects which stored key accountKey reads.
 */
package com.valbelio.paperbark.android.sync

import android.content.Context
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.firebase.Timestamp
import com.valbelio.paperbark.android.security.AesGcm
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.store.PaperbarkJson
import com.valbelio.paperbark.store.PaperbarkStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Syncs settings and per-template encrypted blobs with the account's
 * documents. Templates are encrypted under an account key that is kept
 * locally in `EncryptedSharedPreferences`.
 */
internal class CloudSync(
    context: Context,
    private val store: PaperbarkStore,
    private val db: AccountDocuments = AccountDocuments(),
) {
    /**
     * Per uid, these prefs hold the Base64 account key under "key.<uid>" and the last applied
     * settings time under "settingsAt.<uid>"; names and values are encrypted under a MasterKey.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "paperbark.account",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    /**
     * Serializes every guarded block, so a change push cannot interleave with the sign-in
     * sequence.
     */
    private val mutex = Mutex()

    /**
     * Volatile because onSignedOut writes it without the mutex while guarded blocks on IO threads
     * read it.
     */
    @Volatile private var uid: String? = null
    /**
     * Reads the key for the uid field, not a parameter, so it is null until uid is set and a key
     * has been committed for it.
     */
    private val accountKey: ByteArray?
        get() = prefs.getString("key.$uid", null)?.let { AesGcm.fromB64(it) }

    /** Establishes the account key, then pulls and pushes settings and templates. */
    suspend fun onSignedIn(uid: String) = guarded {
        // Must come before adoptOrCreateKey, whose accountKey check reads this field.
        this@CloudSync.uid = uid
        adoptOrCreateKey(uid)
        pullSettings(uid)
        pushSettings(uid)
        pullTemplates(uid)
        pushTemplates(uid)
    }

    /**
     * Only clears uid; stored keys and apply times stay in prefs, and a block already running
     * keeps the uid it was passed.
     */
    fun onSignedOut() {
        uid = null
    }

    /** Pushes the current local state while signed in. */
    suspend fun onSettingsChanged() = guarded { uid?.let { pushSettings(it) } }
    suspend fun onTemplatesChanged() = guarded { uid?.let { pushTemplates(it) } }

    /**
     * Any Exception from block is logged by class name only and swallowed, so callers never see
     * sync failures and a throwing step ends the remaining steps of that block.
     */
    private suspend fun guarded(block: suspend () -> Unit) = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                block()
            } catch (e: Exception) {
                Log.w(TAG, "sync skipped: ${e.javaClass.simpleName}")
            }
        }
    }

    // ---- Key bootstrap ----
    private suspend fun adoptOrCreateKey(uid: String) {
        val ref = db.document("users/$uid/keys/account")
        // A remote key wins over any local one: the first device uploads its key and later devices
        // adopt it, so templates sealed elsewhere decrypt here.
        val remote = ref.get().getString("key")
        if (remote != null) {
            // commit writes synchronously, so the key is in prefs before pullTemplates reads
            // accountKey.
            prefs.edit().putString("key.$uid", remote).commit()
        } else if (accountKey != null) {
            ref.set(mapOf("key" to prefs.getString("key.${this.uid}", null)))
        } else {
            val fresh = AesGcm.b64(AesGcm.randomKey())
            prefs.edit().putString("key.$uid", fresh).commit()
            ref.set(mapOf("key" to fresh))
        }
    }

    // ---- Settings ----
    private suspend fun pullSettings(uid: String) {
        val snap = db.document("users/$uid").get()
        val localAt = prefs.getLong("settingsAt.$uid", 0L)
        // Returns early when the remote time is missing or not newer; with localAt 1000, an
        // updatedAt of 1500 is applied and 1500 stored, while 1000 keeps local.
        val remoteAt = remoteNewer(snap["updatedAt"], localAt) ?: return
        @Suppress("UNCHECKED_CAST")
        val profile = snap["profile"] as? Map<String, Any?> ?: emptyMap()
        val appearance = snap.getString("appearance")
        store.updateSettings { s ->
            s.copy(
                appearance = appearance ?: s.appearance,
                practitionerName = profile["name"] as? String ?: s.practitionerName,
                practiceName = profile["practice"] as? String ?: s.practiceName,
                practitionerEmail = profile["email"] as? String ?: s.practitionerEmail,
                practitionerPhone = profile["phone"] as? String ?: s.practitionerPhone,
            )
        }
        prefs.edit().putLong("settingsAt.$uid", remoteAt).commit()
    }

    private suspend fun pushSettings(uid: String) {
        val s = store.settings.value
        // The same millis are written remotely and recorded locally at the end, so the next pull
        // sees equal times and skips.
        val at = System.currentTimeMillis()
        db.document("users/$uid").set(
            mapOf(
                "profile" to mapOf(
                    "name" to s.practitionerName,
                    "practice" to s.practiceName,
                    "email" to s.practitionerEmail,
                    "phone" to s.practitionerPhone,
                ),
                "appearance" to s.appearance,
                "updatedAt" to at,
            ),
            merge = true,
        )
        prefs.edit().putLong("settingsAt.$uid", at).commit()
    }

    // ---- Templates ----
    private suspend fun pullTemplates(uid: String) {
        val key = accountKey ?: return
        db.collection("users/$uid/templates").get().forEach { doc ->
            val version = (doc.getLong("version") ?: return@forEach).toInt()
            // A template already stored at this id and version is skipped, so repeated pulls do
            // not duplicate it.
            if (store.template(doc.id, version) != null) return@forEach
            val iv = doc.getString("iv") ?: return@forEach
            val ct = doc.getString("ciphertext") ?: return@forEach
            // Blobs that fail to decrypt or parse are dropped silently, as are ones whose decoded
            // id or version disagree with the document.
            val template = runCatching { decode(key, iv, ct) }.getOrNull() ?: return@forEach
            if (template.id == doc.id && template.version == version) {
                store.addTemplate(template)
            }
        }
    }

    private suspend fun pushTemplates(uid: String) {
        val key = accountKey ?: return
        val at = System.currentTimeMillis()
        // Highest version per template id; the first one wins on a tie.
        val newest = store.templates.value
            .groupBy { it.id }
            .mapNotNull { (_, group) -> group.reduce { a, b -> if (b.version > a.version) b else a } }
        // Only the newest version per id is uploaded, replacing that id's document; versions 1, 3
        // and 2 of one id push only 3.
        for (t in newest) {
            val (iv, ct) = encode(key, t)
            db.document("users/$uid/templates/${t.id}").set(
                mapOf("version" to t.version, "iv" to iv, "ciphertext" to ct, "updatedAt" to at)
            )
        }
    }

    companion object {
        private const val TAG = "CloudSync"

        /**
         * The pull-wins rule for settings: the server's `updatedAt` (a Number
         * or a Timestamp) is adopted iff strictly newer than the locally
         * recorded apply time. Returns the remote epoch millis to adopt as the
         * new local apply time, or null to keep local.
         */
        fun remoteNewer(updatedAt: Any?, localAt: Long): Long? {
            // Anything other than a Number or Timestamp counts as absent, so local settings are
            // kept.
            val remote = epochMillis(updatedAt) ?: return null
            return if (remote > localAt) remote else null
        }

        private fun epochMillis(value: Any?): Long? = when (value) {
            is Number -> value.toLong()
            is Timestamp -> value.toDate().time
            else -> null
        }

        fun encode(key: ByteArray, t: ChartTemplate): Pair<String, String> {
            // The template JSON is sealed as UTF-8 bytes; IV and ciphertext return Base64 in the
            // order decode takes them.
            val sealed = AesGcm.encrypt(key, PaperbarkJson.encodeTemplate(t).toByteArray())
            return AesGcm.b64(sealed.iv) to AesGcm.b64(sealed.ciphertext)
        }

        /**
         * Reverses encode and throws if decryption or parsing fails, which pullTemplates catches.
         */
        fun decode(key: ByteArray, iv: String, ciphertext: String): ChartTemplate = PaperbarkJson.decodeTemplate(
            AesGcm.decrypt(key, AesGcm.fromB64(iv), AesGcm.fromB64(ciphertext)).toString(Charsets.UTF_8)
        )
    }
}
