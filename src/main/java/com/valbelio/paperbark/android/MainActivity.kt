package com.valbelio.paperbark.android

import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valbelio.paperbark.android.app.HomeShell
import com.valbelio.paperbark.android.app.OnboardingGate
import com.valbelio.paperbark.android.auth.AuthService
import com.valbelio.paperbark.android.core.AppConfig
import com.valbelio.paperbark.android.core.LocalLanSync
import com.valbelio.paperbark.android.core.LocalRosterRefresh
import com.valbelio.paperbark.android.core.LocalRecordEdits
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.core.RecordEdits
import com.valbelio.paperbark.android.data.Demo
import com.valbelio.paperbark.android.intake.AndroidIntakeCrypto
import com.valbelio.paperbark.android.intake.IntakeService
import com.valbelio.paperbark.android.intake.LocalIntake
import com.valbelio.paperbark.android.sync.CloudSync
import com.valbelio.paperbark.android.sync.LanSyncHost
import com.valbelio.paperbark.android.ui.theme.Appearance
import com.valbelio.paperbark.android.ui.theme.PbTheme
import com.valbelio.paperbark.android.vault.BackupNudge
import com.valbelio.paperbark.android.vault.LocalVaultSession
import com.valbelio.paperbark.android.vault.VaultGate
import com.valbelio.paperbark.android.vault.VaultSession
import com.valbelio.paperbark.diagnostics.Diagnostics
import com.valbelio.paperbark.store.PaperbarkStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest

/**
 * The Android shell for [HomeShell]: the vault opens first, then the store.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // One launch event per fresh start; skipped when restoring, so a configuration change
        // doesn't count twice.
        if (savedInstanceState == null) {
            Diagnostics.report("app_open", "ok", -1L)
        }
        val app = application as PaperbarkApp
        val session = app.session
        // Launch extras for demo and harness runs; keys without a string value are left out.
        val seedExtras = listOf("PB_DEMO", "PB_APPEARANCE", "PB_NO_LOCK", "PB_ONBOARD_STEP", "PB_TAB", "PB_RELAY_URL", "PB_RELAY_KEY")
            .mapNotNull { key -> intent.getStringExtra(key)?.let { key to it } }
            .toMap()
        setContent {
            // Disabling the lock is honoured only in builds that allow demos.
            val demoAllowed = AppConfig.current.demoAllowed
            // Only the exact value "1" disables the lock.
            val disableLock = demoAllowed && seedExtras["PB_NO_LOCK"] == "1"
            // Forcing an onboarding step is likewise honoured only in builds that allow demos.
            val forcedOnboardStep = seedExtras["PB_ONBOARD_STEP"]?.toIntOrNull()?.takeIf { demoAllowed }
            // The cached appearance styles the gates before the store is open, so the lock screen
            // matches the last choice.
            PbTheme(Appearance.named(lastAppearance())) {
                AppOpenGate(session.backupsDir) {
                    VaultGate(session, disableLock) {
                        // With no open vault there is nothing to show yet.
                        val rawVault = session.vault ?: return@VaultGate
                        // Keyed on the vault, so a newly unlocked vault starts with no store
                        // rather than showing the previous one.
                        val store = remember(rawVault) { mutableStateOf<PaperbarkStore?>(null) }
                        LaunchedEffect(rawVault) {
                            try {
                                store.value = app.store(rawVault)
                            } catch (error: CancellationException) {
                                throw error
                            } catch (_: Exception) {
                                // Any other failure locks the session, which sends VaultGate back
                                // to the unlock screen with this message.
                                session.lock()
                                session.error = "Your records could not open. Unlock to try again."
                            }
                        }
                        val opened = store.value
                        // Nothing is drawn inside the gate until the store for this vault has
                        // opened.
                        if (opened == null) return@VaultGate
                        Unlocked(opened, session, seedExtras, disableLock, forcedOnboardStep)
                    }
                }
            }
        }
    }

    @Composable
    private fun Unlocked(
        opened: PaperbarkStore,
        session: VaultSession,
        seedExtras: Map<String, String>,
        disableLock: Boolean,
        forcedOnboardStep: Int?,
    ) {
        // The store must also implement RecordEdits; otherwise this cast throws.
        val edits = opened as RecordEdits
        val editNotice by edits.notice.collectAsStateWithLifecycle()
        val hasPendingEdits by edits.hasPending.collectAsStateWithLifecycle()
        val vault by edits.settings.collectAsStateWithLifecycle()
        // Remember the store's appearance locally so the next launch opens with it.
        LaunchedEffect(vault.appearance) { rememberAppearance(vault.appearance) }
        // Seed the demo fixture once per store when launch extras are present; with no extras
        // there is nothing to seed.
        val demoSeeded = remember(opened) { mutableStateOf(seedExtras.isEmpty()) }
        // Keyed on the store, so seeding runs at most once per opened store, and the flag hides
        // the app until it finishes.
        LaunchedEffect(opened) {
            if (!demoSeeded.value) {
                Demo.seed(opened, seedExtras)
                demoSeeded.value = true
            }
        }
        // Intake links, LAN sync and cloud sync work on this store; a newly opened store gets its own.
        val intake = remember(opened) { IntakeService(opened, AndroidIntakeCrypto(applicationContext)) }
        val lanSync = remember(opened) {
            LanSyncHost(applicationContext, opened, CoroutineScope(SupervisorJob() + Dispatchers.Default))
        }
        val cloudSync = remember(opened) { CloudSync(applicationContext, opened) }
        // Locking the vault takes this screen away, which stops the LAN server.
        DisposableEffect(lanSync) { onDispose { lanSync.stop() } }
        // The LAN server and cloud sync follow the signed-in account.
        LaunchedEffect(opened) {
            AuthService.currentUser.collectLatest { user ->
                if (user == null) {
                    lanSync.stop()
                    cloudSync.onSignedOut()
                } else {
                    lanSync.signedIn(user.uid)
                    cloudSync.onSignedIn(user.uid)
                }
            }
        }
        LaunchedEffect(opened) { opened.settings.collect { cloudSync.onSettingsChanged() } }
        LaunchedEffect(opened) { opened.templates.collect { cloudSync.onTemplatesChanged() } }
        // Auto-lock: report foreground changes and the configured timeout to VaultSession,
        // unless the lock is disabled.
        LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
            lanSync.foreground(false)
            // Both lifecycle hooks are skipped together, so the session never sees a background
            // without the matching foreground.
            if (!disableLock) session.backgrounded(vault.autoLockMinutes)
        }
        LifecycleEventEffect(Lifecycle.Event.ON_START) {
            lanSync.foreground(true)
            if (!disableLock) session.foregrounded(vault.autoLockMinutes)
        }
        // The theme follows the store's settings.
        PbTheme(Appearance.named(vault.appearance)) {
            CompositionLocalProvider(
                LocalStore provides opened,
                LocalRecordEdits provides edits,
                LocalVaultSession provides session,
                LocalIntake provides intake,
                LocalLanSync provides lanSync.service,
                LocalRosterRefresh provides lanSync,
            ) {
                // Show the app only once the demo fixture, if any, is seeded.
                if (demoSeeded.value) OnboardingGate(disableLock && forcedOnboardStep == null) {
                Column {
                    // Edit failures show above the content; Retry appears only while edits are
                    // pending.
                    editNotice?.let { notice ->
                        Surface(tonalElevation = 2.dp) {
                            Column(Modifier.padding(12.dp)) {
                                Text(notice)
                                Row(verticalAlignment = Alignment.Top) {
                                    if (hasPendingEdits) {
                                        TextButton(onClick = edits::retry, content = retryButtonContent)
                                    }
                                    // Dismissing only clears the notice; pending edits stay
                                    // pending.
                                    TextButton(onClick = { edits.notice.value = null }, content = dismissButtonContent)
                                }
                            }
                        }
                    }
                    // Takes the height left under the notice, so a visible notice pushes the
                    // content down instead of covering it.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // Starting tab from the PB_TAB extra; tab 0 when absent or not a number.
                        val tab = seedExtras["PB_TAB"]?.toIntOrNull() ?: 0
                        HomeShell(tab)
                        // The backup prompt floats over the tabs.
                        BackupNudge(disableLock)
                    }
                }
                }
            }
        }
    }

    /// Local cache of the chosen appearance so the next launch starts with it; the store stays the
    /// source of truth.
    private val uiPrefs: SharedPreferences
        get() = getSharedPreferences("paperbark.ui", MODE_PRIVATE)

    /**
     * Falls back to "Paperbark" on first launch or when nothing has been cached yet.
     */
    private fun lastAppearance(): String = uiPrefs.getString("appearance", null) ?: "Paperbark"

    private fun rememberAppearance(name: String) {
        // Called whenever the store's appearance changes, so the cache follows the store and is
        // never the source.
        uiPrefs.edit { putString("appearance", name) }
    }
}
