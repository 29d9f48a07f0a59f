/*
 * Signs in through AuthService while the app shows tab 3. It then watches the test account's
 * document map for the user's account key, templates and device entries. It checks that the
 * shadowed NsdManager holds a registration for this device's service, and finally types a name to
 * see it copied into the user's document.
 */
package com.valbelio.paperbark.android.sync

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import com.valbelio.paperbark.android.Screen
import com.valbelio.paperbark.android.auth.AuthService
import com.valbelio.paperbark.android.auth.SignInResult
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
class AccountSyncTest {
    companion object {
        @JvmStatic @BeforeClass fun host() = Screen.hostSettings()
    }

    /**
     * Signed in, the profile, account key and templates reach users/{uid} in the account stand-in and a later settings
     * change follows; the LAN host starts, advertises and lists this device under its name and publishes it to the roster.
     */
    @Test
    fun signInCopiesTheAccountAndPublishesThisDevice() {
        val screen = Screen.launch(mapOf("PB_DEMO" to "1", "PB_NO_LOCK" to "1", "PB_TAB" to "3"))
        screen.waitFor(60) { "Continue with email" in screen.texts() }
        val signedIn = runBlocking { AuthService.signInWithEmail("copy@example.com", "secret1", create = true) }
        val uid = (signedIn as SignInResult.Success).user.uid
        screen.waitForText("Sign out").waitForText("This device")
        val documents = Screen.account.documents
        screen.waitFor { "users/$uid/keys/account" in documents && documents.keys.any { it.startsWith("users/$uid/templates/") } }
        screen.waitFor { documents.keys.any { it.startsWith("users/$uid/devices/") } }
        // The expected registration uses the device model as its service name and _paperbark._tcp.
        // as its type.
        val advertised = NsdServiceInfo().apply { serviceName = Build.MODEL; serviceType = "_paperbark._tcp." }
        screen.waitFor { shadowOf(screen.activity.getSystemService(NsdManager::class.java)).getRegistrationListener(advertised) != null }
        // Field 0 on the settings tab takes the name. Waiting for it in users/{uid} shows that
        // settings edits still reach the account after sign-in.
        screen.type(0, "Dr Ada Lee")
        screen.waitFor { "Dr Ada Lee" in documents["users/$uid"].toString() }
    }
}
