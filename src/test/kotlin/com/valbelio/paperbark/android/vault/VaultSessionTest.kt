/*
 * Tests the vault's lifecycle without the UI. The created helper sets a password through
 * SetPasswordSubmit and keeps the recovery code. The tests then lock and unlock with the password,
 * a wrong password and the code, and repair a deleted account.json. They also follow the auto-lock
 * timer using the Robolectric clock and the main looper.
 */
package com.valbelio.paperbark.android.vault

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

// The plain Application keeps the session apart from what the app wires at start.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VaultSessionTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Returns an unlocked session and its recovery code, after asserting that the submit reported
     * no problem, cleared working and left a code to acknowledge.
     */
    private fun created(password: String = "correct horse battery"): Pair<VaultSession, String> = runBlocking {
        val session = VaultSession(context)
        val problem = mutableStateOf<String?>(null)
        val working = mutableStateOf(true)
        SetPasswordSubmit(session, mutableStateOf(password), problem, working).run()
        assertNull(problem.value)
        assertFalse(working.value)
        // The code is taken while it is still pending, before acknowledgeRecoveryCode, and kept
        // for the recovery-code unlock.
        val code = checkNotNull(session.pendingRecoveryCode)
        assertTrue(session.acknowledgeRecoveryCode())
        session to code
    }

    @Test
    fun passwordAndRecoveryCodeOpenTheVaultAndAWrongPasswordDoesNot() = runBlocking {
        val (session, code) = created()
        assertEquals(VaultState.Unlocked, session.state)
        session.lock()
        assertEquals(VaultState.Locked, session.state)

        val password = mutableStateOf("wrong password here")
        val working = mutableStateOf(true)
        // working is set true beforehand to show that the submit clears it even when the password
        // is refused.
        UnlockWithPasswordSubmit(session, password, working).run()
        assertEquals(VaultState.Locked, session.state)
        assertEquals("That password does not open your records.", session.error)
        // The field is blanked whether or not the password matched.
        assertEquals("", password.value)
        assertFalse(working.value)

        password.value = "correct horse battery"
        UnlockWithPasswordSubmit(session, password, working).run()
        assertEquals(VaultState.Unlocked, session.state)
        assertNull(session.error)

        session.lock()
        // The code kept from created opens the vault on its own, without any password.
        UnlockWithRecoveryCodeSubmit(session, mutableStateOf(code), mutableStateOf(true)).run()
        assertEquals(VaultState.Unlocked, session.state)
    }

    @Test
    fun aLostAccountFileIsRepairedFromTheCheckpointButNeverReplacedOverData() {
        // Interrupted between the checkpoint and the account write: a reload restores the account.
        val session = VaultSession(context)
        SetPasswordSubmit(session, mutableStateOf("correct horse battery"), mutableStateOf(null), mutableStateOf(true))
            .let { runBlocking { it.run() } }
        // Only account.json is removed and pending-recovery.json is left, so the reload has a
        // checkpoint to rebuild the account from.
        File(context.filesDir, "account.json").delete()
        session.lock()
        session.reloadAccount()
        assertEquals(VaultState.Locked, session.state)
        assertTrue(session.unlock("correct horse battery"))

        // With both gone but records left on the phone, setup is refused rather than offered anew.
        session.lock()
        File(context.filesDir, "account.json").delete()
        File(context.filesDir, "pending-recovery.json").delete()
        // One file under files is enough to make the folder non-empty for the fresh session.
        File(context.filesDir, "files").apply { mkdirs() }.resolve("a.bin").writeText("x")
        val fresh = VaultSession(context)
        assertEquals(VaultState.Unavailable, fresh.state)
        assertFalse(fresh.unlock("correct horse battery"))
        val problem = mutableStateOf<String?>(null)
        // The refused setup reports the generic retry message and leaves the state Unavailable, so
        // no new vault is laid over the existing files.
        runBlocking { SetPasswordSubmit(fresh, mutableStateOf("another password"), problem, mutableStateOf(true)).run() }
        assertEquals("That did not work. Try once more.", problem.value)
        assertEquals(VaultState.Unavailable, fresh.state)
    }

    @Test
    fun comingBackAfterTheAutoLockIntervalLocksASoonerReturnDoesNotAndAnUnlockAfterTheTimerStays() {
        val (session, _) = created()
        // The interval passed is 5 each time, which lies between the two gaps tried: 2 minutes
        // away keeps the vault open, and 6 minutes locks it on return.
        session.backgrounded(5)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        session.foregrounded(5)
        assertEquals(VaultState.Unlocked, session.state)

        session.backgrounded(5)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        session.foregrounded(5)
        assertEquals(VaultState.Locked, session.state)

        // When the timer locked in the background, one unlock stays open.
        assertTrue(session.unlock("correct horse battery"))
        session.backgrounded(5)
        // Idling the main looper runs the background timer, which locks the session without any
        // call to foregrounded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        assertEquals(VaultState.Locked, session.state)
        assertTrue(session.unlock("correct horse battery"))
        // The unlocked screen reports the foreground as it opens.
        session.foregrounded(5)
        assertEquals(VaultState.Unlocked, session.state)
    }
}
