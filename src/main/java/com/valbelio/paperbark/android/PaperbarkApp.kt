package com.valbelio.paperbark.android

import android.app.Application
import com.valbelio.paperbark.android.clients.ClientDraft
import com.valbelio.paperbark.android.core.AppConfig
import com.valbelio.paperbark.android.core.DiagnosticsPreference
import com.valbelio.paperbark.android.core.RecordCheckpoints
import com.valbelio.paperbark.android.core.RecordEdits
import com.valbelio.paperbark.android.settings.TemplateDraft
import com.valbelio.paperbark.android.vault.VaultSession
import com.valbelio.paperbark.crypto.AndroidCrypto
import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.store.DriverFactory
import com.valbelio.paperbark.store.SqlStore
import java.io.File

/** The application MainActivity runs in: one vault session, and the store opened for its vault. */
class PaperbarkApp : Application() {
    private val checkpoints = RecordCheckpoints { File(filesDir, "unfinished-records") }
    private var edits: RecordEdits? = null

    val session: VaultSession by lazy {
        VaultSession(
            this,
            AndroidCrypto(),
            closeStore = ::closeStore,
            hasUnfinished = { checkpoints.hasUnresolved() || TemplateDraft.hasUnresolved() || ClientDraft.hasUnresolved() },
            afterErase = {
                checkpoints.clear()
                TemplateDraft.forgetAfterErase()
                ClientDraft.forgetAfterErase()
            },
        )
    }

    override fun onCreate() {
        super.onCreate()
        AppConfig.current = AppConfig.load(this)
        DiagnosticsPreference.initialize(this, VERSION)
    }

    /** Opens the database for [vault] behind the record-editing wrapper every screen writes through. */
    suspend fun store(vault: Vault): RecordEdits {
        closeStore()
        val opened = SqlStore.open(DriverFactory(this), File(filesDir, "files").path, vault)
        // Unfinished form and client edits sealed at the last lock come back with the vault.
        TemplateDraft.open(File(filesDir, "unfinished-form.enc"), vault, opened.templates.value)
        ClientDraft.open(File(filesDir, "unfinished-client.enc"), vault, opened.clients.value)
        return RecordEdits(opened, vault, checkpoints).also { edits = it }
    }

    private fun closeStore() {
        val current = edits ?: return
        TemplateDraft.lock()
        ClientDraft.lock()
        current.close()
        check((current.persistedStore as SqlStore).tryClose()) { "The database is still busy" }
        edits = null
    }

    companion object {
        const val VERSION = "1.0.2"
    }
}
