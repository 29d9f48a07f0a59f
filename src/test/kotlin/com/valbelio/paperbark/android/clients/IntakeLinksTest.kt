/*
 * Walks intake links end to end on a client's page: opening a received one, sending, cancelling,
 * sending again, then posting answers to the relay and collecting them as a record. The link's
 * message is read from the share sheet's wrapped intent to find its id.
 */
package com.valbelio.paperbark.android.clients

import android.content.Intent
import com.valbelio.paperbark.android.Screen
import com.valbelio.paperbark.store.IntakeRelayTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A client's page shows, sends, cancels and collects intake links through the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
class IntakeLinksTest {
    companion object {
        @JvmStatic @BeforeClass fun host() = Screen.hostSettings()
    }

    @Test
    fun aLinkIsSentCancelledSentAgainAndItsAnswerCollectedAsARecord() {
        // Demo data, with the lock screen skipped.
        val screen = Screen.launch(mapOf("PB_DEMO" to "1", "PB_NO_LOCK" to "1"))
        screen.waitForText("Alex Brown")
        // The demo's received link opens its record.
        screen.tap("Alex Brown").waitForText("Intake received").tap("Intake received").waitForText("PERSONAL DETAILS")
        // Two backs leave the record, then the client, for the client list.
        screen.back().waitForText("New treatment record").back()

        screen.waitForText("Sam Lee").tap("Sam Lee").waitForText("Send intake form as a link").tap("Send intake form as a link").waitForText("Intake form sent")
        // Cancelling removes the sent state, which brings back the send button used below.
        screen.tap("Cancel").waitFor { screen.texts().none { "Intake form sent" in it } }
        // Clears the first send's share intent, so the next started activity is the second send's.
        shadowOf(screen.activity).clearNextStartedActivities()
        screen.tap("Send intake form as a link").waitForText("Intake form sent")
        // The link's message went to the share sheet.
        val message = shadowOf(screen.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(message.startsWith("Hi Sam,"))

        // The id is the path segment after "/i/", up to a space or comma: "…/i/abc12, …" gives
        // "abc12".
        val id = Regex("/i/([^ ,]+)").find(message)!!.groupValues[1]
        // One text answer, "Architect", for the template the link asks for.
        val answers = """{"v":1,"templateId":"fhm.main","templateVersion":3,"values":{"occupation":{"type":"text","value":"Architect"}},"submittedAt":"2025-03-01T10:00:00Z"}"""
        // Posts to the relay URL hostSettings put in the system properties; 204 means the relay
        // took it.
        assertEquals(204, IntakeRelayTest.submit(System.getProperty("paperbark.relay_base_url"), id, answers))
        // Refresh pulls the answer into a record showing the answer; back lists it as received.
        screen.tap("Refresh").waitForText("Architect").back().waitForText("Intake received")
    }
}
