/*
 * Builds the SQLDelight driver for an SQLCipher database keyed by a random 32-byte passphrase kept
 * Base64-encoded in Keystore-backed encrypted preferences. create() fetches or makes that
 * passphrase, then opens the database with it; the stored value must stay unchanged or an existing
 * database no longer opens.
 */
package com.valbelio.paperbark.store

import android.content.Context
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import app.cash.sqldelight.db.SqlDriver
import com.valbelio.paperbark.db.PaperbarkDb
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory
import java.security.SecureRandom

/**
 * SQLCipher keyed by an AndroidX-Security `EncryptedSharedPreferences` value backed by the
 * Android Keystore.
 */
class DriverFactory(
    private val context: Context,
    private val databaseName: String = "paperbark.db",
) {
    fun create(): SqlDriver {
        // The native SQLCipher library is loaded before the open-helper factory and driver use it.
        System.loadLibrary("sqlcipher")
        val factory = SupportOpenHelperFactory(passphrase())
        return AndroidSqliteDriver(PaperbarkDb.Schema, context, databaseName, factory)
    }

    private fun passphrase(): ByteArray {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        val prefs = EncryptedSharedPreferences.create(
            context,
            "paperbark.keys",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

        // A stored passphrase is reused on every later launch; only the first run falls through to
        // generate one.
        prefs.getString(KEY, null)?.let { return Base64.decode(it, Base64.NO_WRAP) }

        // 32 random bytes encode with NO_WRAP to a single 44-character Base64 string.
        val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // commit() writes synchronously, so the passphrase is stored before the database is keyed with it.
        prefs.edit()
            .putString(KEY, Base64.encodeToString(fresh, Base64.NO_WRAP))
            .commit()
        return fresh
    }

    private companion object {
        /**
         * Preference key for the encoded passphrase inside "paperbark.keys".
         */
        const val KEY = "db.passphrase"
    }
}
