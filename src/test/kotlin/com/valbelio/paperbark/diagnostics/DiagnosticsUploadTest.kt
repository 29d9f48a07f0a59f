/*
 * Checks under Robolectric that a reported event reaches the test diagnostics server. The server's
 * address goes into the paperbark.diagnostics_url property before AppConfig.load reads it, then
 * diagnostics are switched on and initialized with version 1.0.2. The test reaches the private
 * collector by reflection and flushes it, instead of waiting for the timer. It then expects
 * exactly one batch carrying the android platform, that version and the single event.
 */
package com.valbelio.paperbark.diagnostics

import android.app.Application
import com.valbelio.paperbark.android.core.AppConfig
import com.valbelio.paperbark.android.core.DiagnosticsPreference
import com.valbelio.paperbark.stubs.DiagnosticsServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DiagnosticsUploadTest {
    @Test
    fun `a batch goes to the diagnostics host the settings name`() {
        DiagnosticsServer().use { host ->
            System.setProperty("paperbark.diagnostics_url", host.url)
            val context = RuntimeEnvironment.getApplication()
            AppConfig.current = AppConfig.load(context)
            assertTrue(DiagnosticsPreference.setEnabled(context, true))
            DiagnosticsPreference.initialize(context, "1.0.2")
            Diagnostics.report("app_open", "ok")
            // The collector's once-a-minute flush, run now.
            val collector = Diagnostics::class.java.getDeclaredField("collector").apply { isAccessible = true }.get(Diagnostics)
            // join waits for the upload to finish, so the server already holds the batch when it
            // is checked; a null from flush fails at the !!.
            runBlocking { (collector as DiagnosticCollector).flush()!!.join() }
            System.clearProperty("paperbark.diagnostics_url")

            val batch = host.batches.single()
            assertEquals("android" to "1.0.2", batch.platform to batch.appVersion)
            assertEquals(listOf(DiagnosticEvent("app_open", "ok", "none", 1)), batch.events)
        }
    }
}
