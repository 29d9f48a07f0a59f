/*
 * Keeps intake private keys on the device: generateKeyPair stores the private half under the given
 * alias and returns the public half, decrypt reads it back by alias, and delete removes it; all
 * keys are held as Base64 strings in encrypted preferences.
 */
package com.valbelio.paperbark.android.intake

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.valbelio.paperbark.store.IntakeCrypto

/** Private keys in EncryptedSharedPreferences, stored under their alias. */
class AndroidIntakeCrypto(context: Context) : IntakeCrypto {

    /**
     * Preference keys are encrypted deterministically with AES256-SIV, so the same alias always
     * finds the same entry.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context, "paperbark.intake",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    override fun generateKeyPair(alias: String): String {
        val kp = IntakeCipher.generate()
        // commit writes synchronously, so the private key is stored before the public key is
        // returned.
        prefs.edit().putString(alias, b64(kp.privateKey)).commit()
        return b64(kp.publicKey)
    }

    override fun decrypt(alias: String, ephemeralPubKey: String, iv: String, ciphertext: String): String {
        // An unknown or deleted alias throws IllegalStateException rather than returning null.
        val sk = prefs.getString(alias, null)?.bytes() ?: error("No intake key for $alias")
        return IntakeCipher.decrypt(sk, ephemeralPubKey.bytes(), iv.bytes(), ciphertext.bytes())
            .toString(Charsets.UTF_8)
    }

    override fun delete(alias: String) { prefs.edit().remove(alias).commit() }

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun String.bytes() = Base64.decode(this, Base64.DEFAULT)
}
