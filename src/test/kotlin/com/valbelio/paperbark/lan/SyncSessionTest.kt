/*
 * Runs SyncSession twice between two MemoryStores over a real loopback socket. The first run
 * allows pairing; it must pair the stores by code and exchange one client each way plus a
 * 3000-byte attachment. The second run has mayPair = false and must succeed with nothing sent or
 * applied. Each store has its own device name and key-exchange pair, and one People object answers
 * the prompts for both sides.
 */
package com.valbelio.paperbark.lan

import com.valbelio.paperbark.crypto.AndroidCrypto
import com.valbelio.paperbark.crypto.b64
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.store.MemoryStore
import com.valbelio.paperbark.store.PaperbarkStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SyncSessionTest {
    @get:Rule val dir = TemporaryFolder()
    private val crypto = AndroidCrypto()

    private suspend fun store(name: String): MemoryStore {
        val kx = crypto.kxKeyPair()
        return MemoryStore(dir.newFolder(name).path, seedTemplates = false).apply {
            updateDevice { it.copy(name = name, platform = "android", publicKey = kx.publicKey.b64(), secretKey = kx.secretKey.b64()) }
        }
    }

    /** Both people at once: approves, and types a wrong code before the one the other side shows. */
    private class People : PairingUi {
        /**
         * showCode on the showing side completes this and askCode on the other side awaits it, so
         * no code can be answered before one has been shown.
         */
        private val shown = CompletableDeferred<String>()
        val asked = mutableListOf<Boolean>()
        override suspend fun showCode(deviceName: String, code: String) { shown.complete(code) }
        override suspend fun askCode(deviceName: String, wrong: Boolean): String? {
            asked += wrong
            val code = shown.await()
            // The first prompt has wrong = false and gets a code that differs from the shown one
            // (000000, or 111111 if 000000 was shown). Only the retry, flagged wrong = true, gets
            // the real code, which is why asked ends as [false, true].
            return if (wrong) code else if (code == "000000") "111111" else "000000"
        }
        override suspend fun approve(deviceName: String, platform: String, onAccount: Boolean) = true
        override suspend fun waiting(deviceName: String) {}
        override fun done() {}
    }

    /** One run over a real loopback socket: [server] listens, [client] dials. */
    private suspend fun sync(server: PaperbarkStore, client: PaperbarkStore, people: PairingUi, mayPair: Boolean) =
        coroutineScope {
            val transport = KtorTransport(this)
            val served = CompletableDeferred<SyncOutcome>()
            // listen returns the bound port; the server session runs inside the link handler, so
            // its outcome comes back through served.
            val port = transport.listen { link -> served.complete(SyncSession(server, crypto, Role.Server, link, people).run()) }
            val dialled = SyncSession(client, crypto, Role.Client, transport.connect("127.0.0.1", port), people, mayPair = mayPair).run()
            // The client run has already returned here; the server gets at most 30 seconds more,
            // else withTimeout fails the test.
            val outcome = withTimeout(30_000) { served.await() } to dialled
            transport.stop()
            outcome
        }

    @Test
    fun `first contact pairs by code, then changes and files flow both ways once`() = runBlocking {
        val a = store("A")
        val b = store("B")
        a.upsert(Client(id = "ann", firstName = "Ann"))
        val scan = a.addAttachment(ByteArray(3000) { it.toByte() }, "scan.pdf", "application/pdf", "ann", null)
        b.upsert(Client(id = "bob", firstName = "Bob"))

        val people = People()
        val (served, dialled) = sync(a, b, people, mayPair = true)
        assertEquals(null, served.failure)
        assertEquals(null, dialled.failure)
        assertTrue(served.paired && dialled.paired)
        // The wrong code was refused before the right one was taken.
        assertEquals(listOf(false, true), people.asked)
        assertNotNull(a.client("bob"))
        assertNotNull(b.client("ann"))
        assertArrayEquals(a.attachmentBytes(scan), b.attachmentBytes(b.attachments.value.single()))

        val (again, againDialled) = sync(a, b, people, mayPair = false)
        assertEquals(null, again.failure)
        assertEquals(null, againDialled.failure)
        assertEquals(listOf(0, 0, 0, 0), listOf(again.sent, again.applied, againDialled.sent, againDialled.applied))
    }
}
