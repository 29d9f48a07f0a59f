package com.valbelio.paperbark.local

import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.KdfParams
import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.crypto.VaultRecord
import kotlinx.serialization.json.Json

/**
 * Creates and opens the local, key-wrapping account. Wraps the [Vault] crypto core with JSON
 * (de)serialisation and domain-named entry points so callers never juggle raw [VaultRecord]s.
 */
public object LocalAccount {
    // Tolerant reader (`ignoreUnknownKeys`): unknown fields in a stored record are ignored.
    private val json =
        Json {
            ignoreUnknownKeys = true
            // Defaults are written out too, so version and an empty email or practitioner always
            // appear in the encoded blob.
            encodeDefaults = true
            prettyPrint = true
        }

    // ---- Create --------------------------------------------------------------------------------

    /**
     * Create a fresh local account protected by [password] and return the [NewAccount], which
     * holds the persistable [AccountFile] together with the recovery code, vault and auth key.
     */
    public fun create(crypto: CryptoPrimitives, password: String, email: String = "", practitioner: String = "", kdf: KdfParams = KdfParams()): NewAccount {
        val setup = Vault.create(crypto, password, kdf)
        // The KDF costs are stored beside the salts because record() rebuilds KdfParams from them;
        // unlocking with different costs would derive different keys.
        val file = AccountFile(
            email = email,
            practitioner = practitioner,
            saltKek = setup.record.saltKek.b64(),
            saltAuth = setup.record.saltAuth.b64(),
            memoryKib = kdf.memoryKib,
            iterations = kdf.iterations,
            wrappedDek = setup.record.wrappedDek,
            wrappedDekRecovery = setup.record.wrappedDekRecovery,
        )
        return NewAccount(
            file = file,
            recoveryCode = setup.recoveryCode,
            vault = setup.vault,
            authKey = setup.authKey,
        )
    }

    // ---- Open ----------------------------------------------------------------------------------

    /** Open the account with [password]. Throws on a wrong password. */
    public fun unlock(crypto: CryptoPrimitives, file: AccountFile, password: String): Vault = Vault.unlock(crypto, password, file.record())

    /** Open the account with its recovery [code]. Throws on a bad code. */
    public fun unlockWithRecoveryCode(crypto: CryptoPrimitives, file: AccountFile, code: String): Vault =
        Vault.unlockWithRecoveryCode(crypto, code, file.record())

    // Non-throwing convenience: return null on a wrong password instead of propagating the exception.
    public fun tryUnlock(crypto: CryptoPrimitives, file: AccountFile, password: String): Vault? =
        try {
            unlock(crypto, file, password)
        } catch (e: Exception) {
            // Every Exception maps to null, so a wrong password and any other failure inside
            // unlock look the same to the caller.
            null
        }

    public fun tryUnlockWithRecoveryCode(crypto: CryptoPrimitives, file: AccountFile, code: String): Vault? =
        try {
            unlockWithRecoveryCode(crypto, file, code)
        } catch (e: Exception) {
            null
        }

    /** Decode a stored [AccountFile] blob, or null if it isn't one. */
    public fun tryDecode(text: String): AccountFile? =
        try {
            decode(text)
        } catch (e: Exception) {
            null
        }

    // ---- Maintain ------------------------------------------------------------------------------

    /**
     * Re-wrap the existing DEK under a new [newPassword], returning the updated [AccountFile]. The
     * data key is unchanged, so previously-encrypted entries stay readable.
     */
    public fun changePassword(crypto: CryptoPrimitives, file: AccountFile, vault: Vault, newPassword: String, kdf: KdfParams = KdfParams()): AccountFile {
        // The current recovery envelope is passed in so the recovery code keeps opening the
        // account after the password changes.
        // Only the first component of the rewrap result is used here.
        val (record, _) = vault.rewrap(newPassword, file.wrappedDekRecovery, kdf)
        // copy keeps version, email and practitioner as they were; only the key material and KDF
        // costs change.
        return file.copy(
            saltKek = record.saltKek.b64(),
            saltAuth = record.saltAuth.b64(),
            memoryKib = kdf.memoryKib,
            iterations = kdf.iterations,
            wrappedDek = record.wrappedDek,
            wrappedDekRecovery = record.wrappedDekRecovery,
        )
    }

    // ---- (De)serialisation ---------------------------------------------------------------------

    public fun encode(file: AccountFile): String = json.encodeToString(AccountFile.serializer(), file)

    /**
     * Throws on malformed JSON or when saltKek, saltAuth, the costs or either envelope is missing,
     * since those have no defaults.
     */
    public fun decode(text: String): AccountFile = json.decodeFromString(AccountFile.serializer(), text)

    // ---- Converters ----------------------------------------------------------------------------

    public fun AccountFile.record(): VaultRecord =
        VaultRecord(
            saltKek = saltKek.unb64(),
            saltAuth = saltAuth.unb64(),
            wrappedDek = wrappedDek,
            wrappedDekRecovery = wrappedDekRecovery,
            kdf = KdfParams(memoryKib = memoryKib, iterations = iterations),
        )
}
