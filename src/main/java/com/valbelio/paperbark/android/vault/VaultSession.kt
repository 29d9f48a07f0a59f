package com.valbelio.paperbark.android.vault

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import com.valbelio.paperbark.android.core.DiagnosticsPreference
import com.valbelio.paperbark.android.core.RecordEdits
import com.valbelio.paperbark.crypto.AndroidCrypto
import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.Envelope
import com.valbelio.paperbark.crypto.KdfParams
import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.crypto.VaultRecord
import com.valbelio.paperbark.local.AccountFile
import com.valbelio.paperbark.local.LocalAccount
import com.valbelio.paperbark.store.PaperbarkStore
import java.io.File
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.util.concurrent.CancellationException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Provides the app's [VaultSession] to composables. */
val LocalVaultSession: ProvidableCompositionLocal<VaultSession> = staticCompositionLocalOf<VaultSession> {
    // Reading this outside a provider fails at once instead of running with a missing session.
    error("No vault session")
}

/** Owns the password-derived vault for the app process. */
class VaultSession(
    private val context: Context,
    internal val crypto: CryptoPrimitives = AndroidCrypto(),
    private val closeStore: () -> Unit = {},
    private val hasUnfinished: () -> Boolean = { false },
    private val afterErase: () -> Unit = {},
) {
    private var account: AccountFile? = null
    var state by mutableStateOf(VaultState.NoPassword)
        private set
    var vault by mutableStateOf<Vault?>(null)
        private set
    var error by mutableStateOf<String?>(null)
    private var pendingRecovery by mutableStateOf<Envelope?>(null)
    // Timers resume on the main thread, where the Compose state below is written; the supervisor
    // keeps one cancelled or failed timer from ending the scope.
    private val lockScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val autoLock = AutoLock()
    private val biometricKey = BiometricKey(context)
    private var backgroundTimer: Job? = null

    // Null unless unlocked and the sealed checkpoint opens. The plaintext bytes are zeroed after
    // decoding; the returned String cannot be wiped.
    val pendingRecoveryCode: String?
        get() {
            if (state != VaultState.Unlocked) return null
            val envelope = pendingRecovery ?: return null
            val sealing = vault ?: return null
            val code = sealing.open(envelope)
            return try {
                code.decodeToString()
            } finally {
                code.fill(0)
            }
        }

    // Throws when not unlocked. The file checkpoint is cleared before the in-memory copy, so a
    // failed clear leaves the code available to show again.
    fun acknowledgeRecoveryCode(): Boolean {
        if (state != VaultState.Unlocked) {
            error("Unlock before confirming the recovery code.")
        }
        return try {
            recoveryCheckpoint.clear()
            pendingRecovery = null
            error = null
            true
        } catch (exception: Exception) {
            error =
                "Your confirmation could not be saved. Keep the code and tap Continue again."
            false
        }
    }

    /** The password wall starts after this interval, even if a background
     *  task keeps the process alive. */
    fun backgrounded(minutes: Int) {
        autoLock.backgrounded()
        backgroundTimer?.cancel()
        backgroundTimer =
            lockScope.launch {
                // Negative minutes lock at once; 5 minutes waits 300_000 ms. The state is checked
                // again because the vault may already be locked.
                delay(minutes.coerceAtLeast(0).toLong() * 60_000L)
                autoLock.reset()
                if (state == VaultState.Unlocked) lock()
            }
    }

    /** Returning after the grace interval locks without waiting for the timer.
     *  A shorter absence cancels the timer and leaves the vault open. */
    fun foregrounded(minutes: Int) {
        backgroundTimer?.cancel()
        backgroundTimer = null
        if (state == VaultState.Unlocked && autoLock.foregrounded(minutes)) {
            lock()
        }
    }

    private val accountFile: File
        get() = File(context.filesDir, "account.json")

    private val recoveryCheckpoint: PendingRecovery
        get() = PendingRecovery(File(context.filesDir, "pending-recovery.json"))

    /** Backups folder in the app's documents storage, or in internal files when that is missing. */
    val backupsDir: File
        get() {
            val documents =
                context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                    ?: context.filesDir
            return File(documents, "Backups").apply { mkdirs() }
        }

    init {
        reloadAccount()
    }

    fun reloadAccount() {
        // An open vault is never dropped by a reload.
        if (state == VaultState.Unlocked) return
        // A readable account file is enough for the device to unlock; a
        // missing account file is only safe before user data exists on the
        // device.
        var unreadable = false
        // A checkpoint that exists but cannot be read marks the install Unavailable instead of
        // being treated as absent.
        val checkpoint =
            try {
                recoveryCheckpoint.read()
            } catch (exception: Exception) {
                unreadable = true
                null
            }
        // createPassword writes the checkpoint before the account file, so an interruption between
        // the two writes is repaired here from the checkpoint's copy.
        if (!accountFile.exists() && checkpoint != null) {
            try {
                accountFile.writeAtomically(LocalAccount.encode(checkpoint.account))
            } catch (exception: Exception) {
                unreadable = true
            }
        }
        pendingRecovery = checkpoint?.code
        val savedAccount =
            if (accountFile.exists()) {
                // A corrupt account decodes to null. The file still exists, so hasExistingData
                // returns true and the state becomes Unavailable, not NoPassword.
                runCatching { LocalAccount.decode(accountFile.readText()) }.getOrNull()
            } else {
                null
            }
        account = savedAccount
        // The order matters: a read failure wins even when an account was decoded.
        state =
            when {
                unreadable -> VaultState.Unavailable
                savedAccount != null -> VaultState.Locked
                hasExistingData() -> VaultState.Unavailable
                else -> VaultState.NoPassword
            }
        error =
            if (state == VaultState.Unavailable) {
                "The encryption account could not be read. Your files have been kept."
            } else {
                null
            }
    }

    /**
     * Detects an account-file loss or reinstall over live local data. In that
     * case the app must not re-enter first-time setup and imply the previous
     * password could be bypassed.
     */
    private fun hasExistingData(): Boolean {
        // A leftover account part file or the database alone is enough to block first-time setup.
        if (
            accountFile.exists() ||
            File(context.filesDir, "account.json.part").exists() ||
            context.getDatabasePath("paperbark.db").exists()
        ) {
            return true
        }
        return listOf(
            "files",
            "unfinished-records",
            "unfinished-form.enc",
            "unfinished-client.enc",
            "pending-recovery.json",
            "pending-recovery.json.part",
        ).any { name ->
            val entry = File(context.filesDir, name)
            // An existing entry counts unless it is a directory known to be empty.
            entry.exists() && !(entry.isDirectory && entry.listFiles()?.isEmpty() == true)
        }
    }

    val practitioner: String
        get() = account?.practitioner.orEmpty()

    @Synchronized
    fun createPassword(password: String, practitioner: String = ""): String {
        // Throws instead of writing a new account over data that an earlier password protects.
        if (account != null || hasExistingData()) {
            error("Existing records must be recovered before setting a new password.")
        }
        val fresh = LocalAccount.create(
            crypto = crypto,
            password = password,
            practitioner = practitioner,
            kdf = kdfForThisDevice(),
        )
        // Seal the code under the generated vault key and persist the account
        // record before showing it.
        val code = fresh.recoveryCode.encodeToByteArray()
        // The plaintext code bytes are zeroed even if sealing throws.
        val sealedCode = try {
            fresh.vault.seal(code)
        } finally {
            code.fill(0)
        }
        // Checkpoint first, then account. On failure the state is rebuilt from whatever reached
        // disk, and the session does not become Unlocked.
        try {
            recoveryCheckpoint.write(fresh.file, sealedCode)
            accountFile.writeAtomically(LocalAccount.encode(fresh.file))
        } catch (exception: Exception) {
            reloadAccount()
            throw exception
        }
        // Memory is updated only after both writes succeed.
        account = fresh.file
        vault = fresh.vault
        pendingRecovery = sealedCode
        state = VaultState.Unlocked
        return fresh.recoveryCode
    }

    fun unlock(password: String): Boolean {
        // With no account, this reports the same error as a wrong password.
        val unwrapped = account?.let { LocalAccount.tryUnlock(crypto, it, password) }
        if (unwrapped == null) {
            error = "That password does not open your records."
            return false
        }
        return acceptOpenedVault(unwrapped)
    }

    fun unlockWithRecoveryCode(code: String): Boolean {
        val unwrapped =
            account?.let { LocalAccount.tryUnlockWithRecoveryCode(crypto, it, code) }
        if (unwrapped == null) {
            error = "That recovery code does not open your records."
            return false
        }
        return acceptOpenedVault(unwrapped)
    }

    private fun acceptOpenedVault(opened: Vault): Boolean {
        // Even a correct key is refused while the account or checkpoint is unreadable.
        if (state == VaultState.Unavailable) {
            return false
        }
        // A pending recovery checkpoint must open under this vault and its
        // code must still unlock the account.
        try {
            // The check calls below throw into the catch, so a mismatched checkpoint rejects the
            // vault instead of opening it.
            pendingRecovery?.let { sealed ->
                val code = opened.open(sealed)
                try {
                    check(
                        LocalAccount.tryUnlockWithRecoveryCode(
                            crypto,
                            checkNotNull(account),
                            code.decodeToString(),
                        ) != null
                    )
                } finally {
                    code.fill(0)
                }
            }
        } catch (exception: Exception) {
            error =
                "The recovery-code checkpoint could not be opened. Your existing files have been kept."
            return false
        }
        vault = opened
        state = VaultState.Unlocked
        error = null
        return true
    }

    fun lock() {
        backgroundTimer?.cancel()
        backgroundTimer = null
        // A failed close still locks: the finally block drops the vault.
        try {
            closeStore()
        } catch (exception: Exception) {
            error =
                "Records are locked. The database could not finish closing; unlock again to retry."
        } finally {
            vault = null
            state = when {
                account != null -> VaultState.Locked
                hasExistingData() -> VaultState.Unavailable
                else -> VaultState.NoPassword
            }
        }
    }

    val hasUnfinishedChanges: Boolean
        get() = hasUnfinished()

    /**
     * Deletes the local account and every on-device data file. Unlike
     * [lock], nothing is kept for a future unlock.
     */
    fun erase() {
        // Every precondition throws before anything is deleted or closed.
        if (state == VaultState.Unavailable) {
            error("Keep the existing files until the encryption account is recovered.")
        }
        if (hasUnfinished()) {
            error("Save or recover unfinished changes before erasing this device.")
        }
        // If the diagnostics preference cannot be reset, stop before anything
        // is deleted so erasing can be retried.
        if (!DiagnosticsPreference.setEnabled(context, false)) {
            error("The diagnostics choice could not be reset. Try erasing again.")
        }
        // An erased vault's wrapping key is discarded too.
        forgetBiometrics()
        closeStore()
        // Memory is cleared before any file is deleted.
        vault = null
        account = null
        pendingRecovery = null
        state = VaultState.NoPassword
        // Deletes the account and the recovery checkpoint along with the data files.
        context.filesDir.listFiles()?.forEach { it.deleteRecursively() }
        // Delete the database together with its sidecar files.
        context.getDatabasePath("paperbark.db").parentFile
            ?.listFiles()
            ?.filter { it.name.startsWith("paperbark.db") }
            ?.forEach { it.delete() }
        afterErase()
    }

    fun changePassword(newPassword: String) {
        val current = account ?: error("There is no account on this phone yet")
        val open = vault ?: error("The app is locked")
        val changed =
            LocalAccount.changePassword(crypto, current, open, newPassword, kdfForThisDevice())
        // Same order as createPassword: the checkpoint gets the changed account first, so a repair
        // from it matches the new password.
        pendingRecovery?.let { recoveryCheckpoint.write(changed, it) }
        accountFile.writeAtomically(LocalAccount.encode(changed))
        account = changed
        // The remembered key is dropped, so biometric unlock needs to be enrolled again.
        forgetBiometrics()
    }

    fun vaultRecord(): VaultRecord = with(LocalAccount) { (account ?: error("The app is locked")).record() }

    /**
     * Writes an encrypted backup into [backupsDir] after flushing pending [edits]. The result holds
     * the written file, or why no backup was written.
     */
    suspend fun backUp(store: PaperbarkStore, edits: RecordEdits, context: Context): Result<File> =
        try {
            edits.flush()
            Result.success(withContext(Dispatchers.IO) { Archives(context).write(store, this@VaultSession).file })
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Result.failure(exception)
        }

    // -- Local biometric unlock -------------------------------------------

    val biometricsAvailable get() = biometricKey.isAvailable()

    // Compose does not observe SharedPreferences; each change bumps this state instead.
    private var biometricsChanges by mutableIntStateOf(0)

    val biometricsRemembered: Boolean
        get() {
            biometricsChanges // read, so that Compose reads the key's state again after each change
            return biometricKey.isRemembered()
        }

    /** Stores the open vault's key for biometric unlock. */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    // Requires an open vault. Keystore failures surface as the declared exceptions.
    fun rememberForBiometrics() {
        val open = vault ?: error("The app is locked")
        biometricKey.remember(open.exportKey())
        biometricsChanges++
    }

    /** Stops future biometric unlock without deleting any password vault. */
    fun forgetBiometrics() {
        biometricKey.forget()
        biometricsChanges++
    }

    /** Opens the vault with a key recovered from the Keystore. */
    fun unlockWithKey(key: ByteArray): Boolean {
        // Returns false without setting an error message when there is no account.
        if (account == null) return false
        // A Keystore key passes the same checkpoint check as a password.
        return acceptOpenedVault(Vault.fromKey(crypto, key))
    }

    private fun kdfForThisDevice(): KdfParams {
        val info = ActivityManager.MemoryInfo()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        manager.getMemoryInfo(info)
        // The threshold is 3_000_000_000 bytes: a 4 GB phone gets KdfParams(65536, 3), while a 2
        // GB phone gets LOW_MEMORY.
        return if (info.totalMem < 3_000_000_000L) KdfParams.LOW_MEMORY else KdfParams(65536, 3)
    }

    /** Opens or creates the vault with a fixed debug passphrase. */
    fun debugUnlock() {
        // Results are ignored. Unavailable and Unlocked leave everything unchanged.
        when (state) {
            VaultState.Unlocked -> Unit
            VaultState.Locked -> {
                unlock("paperbark-debug-passphrase")
            }
            VaultState.NoPassword -> {
                createPassword("paperbark-debug-passphrase")
                // Acknowledged at once, so no recovery code is shown.
                acknowledgeRecoveryCode()
            }
            VaultState.Unavailable -> Unit
        }
    }
}
