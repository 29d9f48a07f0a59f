/*
 * Tests KtorIntakeRelay against the RelayServer stub, with submit playing the client's form over
 * plain HTTP. The main test runs in a fixed order: createLink, then collect gives Pending. The
 * form then fetches the link's public key and posts answers sealed with IntakeCipher, and collect
 * gives the sealed submission. The app decrypts it with its private key and IntakeImport builds a
 * record; after confirmCollected the link is Gone. The second test covers a rejected app key and a
 * cancelled link.
 */
package com.valbelio.paperbark.store

import com.valbelio.paperbark.android.intake.IntakeCipher
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.FieldType
import com.valbelio.paperbark.domain.FieldValue
import com.valbelio.paperbark.domain.IntakeImport
import com.valbelio.paperbark.domain.IntakeLink
import com.valbelio.paperbark.domain.TemplateField
import com.valbelio.paperbark.domain.TemplateKind
import com.valbelio.paperbark.domain.TemplateSection
import com.valbelio.paperbark.stubs.RelayServer
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class IntakeRelayTest {
    private val template = ChartTemplate("intake", 3, TemplateKind.intake, "Intake",
        listOf(TemplateSection("main", "About you", fields = listOf(TemplateField("concern", FieldType.text, "Main concern")))))

    /**
     * Builds the app-side IntakeLink from what the relay returned (id, url, collect token,
     * expiry), with the client id, template id and version filled in here; the imported record
     * later shows client-1 carried through.
     */
    private fun linkOf(link: CreatedLink, publicKey: String) = IntakeLink(link.id, "client-1", template.id,
        template.version, link.url, link.collectToken, publicKey, "intake.test", Clock.System.now(), link.expiresAt)

    companion object {
        /** The client's form: reads its link, seals the answers to the link's public key and submits them. */
        fun submit(relayUrl: String, id: String, answers: String): Int {
            val http = HttpClient.newHttpClient()
            val form = paperbarkJson.parseToJsonElement(http.send(HttpRequest.newBuilder(URI("$relayUrl/v1/links/$id")).build(),
                HttpResponse.BodyHandlers.ofString()).body()).jsonObject
            val pubKey = Base64.getDecoder().decode(form["pubKey"]!!.jsonPrimitive.content)
            // encrypt returns a Triple of byte arrays, destructured as ephemeral key, IV and
            // ciphertext; each is base64-encoded into the version 2 JSON body.
            val (epk, iv, ct) = IntakeCipher.encrypt(pubKey, answers.encodeToByteArray()).toList().map(Base64.getEncoder()::encodeToString)
            val body = """{"v":2,"epk":"$epk","iv":"$iv","ct":"$ct"}"""
            return http.send(HttpRequest.newBuilder(URI("$relayUrl/v1/links/$id/submit")).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode()
        }
    }

    @Test
    fun `a sealed submission goes through the relay once and is opened by the app`() = runBlocking {
        RelayServer("app-key").use { relay ->
            val keys = IntakeCipher.generate()
            val publicKey = Base64.getEncoder().encodeToString(keys.publicKey)
            val app = KtorIntakeRelay(relay.url, "app-key")
            val created = app.createLink(template, publicKey, "Dr Lee", "Alex") as CreateResult.Created
            val link = linkOf(created.link, publicKey)
            assertEquals(CollectResult.Pending, app.collect(link))

            // Besides concern, the answers hold an injected field that the template lacks; the
            // record built from them keeps only concern.
            val answers = """{"v":1,"templateId":"intake","templateVersion":3,"values":{"concern":{"type":"text","value":"Sore knee"},"injected":{"type":"text","value":"x"}},"submittedAt":"2025-03-01T10:00:00Z"}"""
            assertEquals(204, submit(relay.url, link.id, answers))
            // Resubmitting the same answers to the same link gets 409, so the relay accepts one
            // submission per link.
            assertEquals(409, submit(relay.url, link.id, answers))

            val submission = (app.collect(link) as CollectResult.Received).submission
            val b64 = Base64.getDecoder()
            val opened = IntakeCipher.decrypt(keys.privateKey, b64.decode(submission.ephemeralKey), b64.decode(submission.iv),
                b64.decode(submission.encrypted)).decodeToString()
            val record = IntakeImport.record(opened, link, template, Clock.System.now())
            assertEquals("client-1", record.clientId)
            assertEquals(mapOf("concern" to FieldValue.Text("Sore knee")), record.values)

            app.confirmCollected(link)
            assertEquals(CollectResult.Gone, app.collect(link))
        }
    }

    @Test
    fun `a wrong app key is refused and a cancelled link is gone`() = runBlocking {
        RelayServer("app-key").use { relay ->
            val refused = KtorIntakeRelay(relay.url, "other").createLink(template, "cHVi", "Dr Lee", "Alex")
            assertEquals(CreateResult.Failed("Relay answered 401"), refused)

            val app = KtorIntakeRelay(relay.url, "app-key")
            // The public key passed here is never used to encrypt, since this test only creates
            // and cancels the link.
            val link = linkOf((app.createLink(template, "cHVi", "Dr Lee", "Alex") as CreateResult.Created).link, "cHVi")
            app.cancel(link)
            assertEquals(CollectResult.Gone, app.collect(link))
        }
    }
}
