/*
 * Feeds a collector far more reports than a batch may hold, then checks the single batch it sends.
 * It checks the batch's top-level keys, schema 1, the app version, a size of at most 8192 bytes,
 * 32 events with counts capped at 100, and no unknown metric.
 */
package com.valbelio.paperbark.diagnostics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagnosticCollectorTest {
    @Test
    fun `a batch keeps to its schema and caps`() = runBlocking {
        // Unconfined runs the collector's coroutines on the calling thread up to their first
        // suspension, and join on the flush job waits for the send.
        val scope = CoroutineScope(Job() + Dispatchers.Unconfined)
        val sent = mutableListOf<String>()
        val collector = DiagnosticCollector(scope) { sent += it }
        collector.configure("android", "1.0.2", 14, enabled = true)

        val metrics = listOf("app_open", "store_open", "client_save", "record_save", "form_publish",
            "body_chart_open", "pdf_export", "backup_export", "backup_restore")
        // 9 metrics, 2 outcomes and 6 durations give 108 distinct reports, more than the 32 events
        // the batch keeps.
        for (m in metrics) for (o in listOf("ok", "error")) for (d in listOf(-1L, 50, 200, 1_000, 5_000, 20_000)) {
            collector.report(m, o, d)
        }
        // 150 more copies of one report push its count past the cap of 100 checked below.
        repeat(150) { collector.report("app_open", "ok", -1) }
        collector.report("not_a_metric", "ok", 1)
        collector.flush()?.join()
        scope.cancel()

        assertEquals(1, sent.size)
        assertTrue(sent[0].encodeToByteArray().size <= 8192)
        val batch = Json.parseToJsonElement(sent[0]).jsonObject
        assertEquals(setOf("schema", "platform", "app_version", "os_major", "events"), batch.keys)
        assertEquals(1, batch["schema"]!!.jsonPrimitive.int)
        assertEquals("1.0.2", batch["app_version"]!!.jsonPrimitive.content)
        val events = batch["events"]!!.jsonArray.map { it.jsonObject }
        assertEquals(32, events.size)
        assertEquals(100, events.maxOf { it["count"]!!.jsonPrimitive.int })
        assertTrue(events.none { it["metric"]!!.jsonPrimitive.content == "not_a_metric" })
    }
}
