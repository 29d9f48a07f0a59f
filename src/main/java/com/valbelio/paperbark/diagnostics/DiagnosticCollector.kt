/*
 * Aggregates diagnostic reports into capped counts per metric, outcome and duration bucket, and
 * uploads them as one JSON batch through the injected send function. All mutable data lives in one
 * immutable State that is swapped atomically through a state flow. A period counter, raised by
 * configure, setEnabled and close, ties each report and upload to a configuration. A one-minute
 * timer calls flush, and the upload flow stops a second upload from starting while one is active.
 */
package com.valbelio.paperbark.diagnostics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.coroutines.CancellationException

class DiagnosticCollector(
    private val scope: CoroutineScope,
    private val send: suspend (String) -> Unit,
) {
  /**
   * Holds at most 32 events, and each event's count is capped at 100.
   */
  private data class State(
      val platform: String = "",
      val version: String = "",
      val osMajor: Int = 0,
      val enabled: Boolean = false,
      val period: Long = 0,
      val events: List<DiagnosticEvent> = emptyList(),
  )

  private val state = MutableStateFlow(State())
  private val upload = MutableStateFlow<Job?>(null)
  private val json = Json { encodeDefaults = true }

  // Flushes queued events once a minute while the scope is active.
  private val timer: Job =
      scope.launch {
        while (isActive) {
          delay(60_000L)
          flush()
        }
      }

  /**
   * An invalid combination blanks platform, version and osMajor and turns enabled off. Building a
   * fresh State also drops queued events, and the period bump stops any batch from the old setup
   * being sent.
   */
  fun configure(platform: String, appVersion: String, osMajor: Int, enabled: Boolean) {
    val valid =
        platform in platforms &&
            appVersion.matches(versionPattern) &&
            osMajor in 0..99
    state.update {
      State(
          platform = if (valid) platform else "",
          version = if (valid) appVersion else "",
          osMajor = if (valid) osMajor else 0,
          enabled = enabled && valid,
          period = it.period + 1,
      )
    }
    upload.value?.cancel()
  }

  fun setEnabled(enabled: Boolean) {
    state.update {
      // Enabling only takes effect after configure has stored a listed platform.
      it.copy(
          enabled = enabled && it.platform in platforms,
          period = it.period + 1,
          events = emptyList(),
      )
    }
    upload.value?.cancel()
  }

  /**
   * Callers can pass this back to report as expectedPeriod, so that results measured under an
   * earlier configuration are ignored. Null means disabled.
   */
  fun period(): Long? = state.value.takeIf { it.enabled }?.period

  fun report(metric: String, outcome: String, durationMs: Long, expectedPeriod: Long? = null) {
    if (metric !in metrics ||
        outcome !in outcomes ||
        durationMs < -1
    )
        return
    // For example, 250 ms maps to lt500ms, exactly 2000 ms maps to lt10s, and -1 maps to none.
    val bucket =
        when {
          durationMs == -1L -> "none"
          durationMs < 100 -> "lt100ms"
          durationMs < 500 -> "lt500ms"
          durationMs < 2_000 -> "lt2s"
          durationMs < 10_000 -> "lt10s"
          else -> "gte10s"
        }
    // The check runs inside update, so enabled and period come from the same snapshot that is
    // being replaced.
    state.update { current ->
      if (!current.enabled || expectedPeriod != null && current.period != expectedPeriod) {
        return@update current
      }
      val events = current.events.toMutableList()
      val index =
          events.indexOfFirst {
            it.metric == metric && it.outcome == outcome && it.duration == bucket
          }
      // A repeated triple raises its count. A new triple is dropped once 32 entries are queued.
      if (index >= 0) {
        events[index] = events[index].copy(count = (events[index].count + 1).coerceAtMost(100))
      } else if (events.size < 32) {
        events.add(DiagnosticEvent(metric, outcome, bucket, 1))
      }
      current.copy(events = events)
    }
  }

  fun flush(): Job? {
    if (upload.value?.isActive == true) return null
    // Takes the queued events out of the state as one batch.
    var batch: State
    // Retries if a report changed the state between the read and the swap, so no event is both
    // sent and kept.
    do {
      batch = state.value
      if (!batch.enabled || batch.events.isEmpty()) return null
    } while (!state.compareAndSet(batch, batch.copy(events = emptyList())))
    // Created lazily so it can be installed in upload and rechecked before it runs.
    val job =
        scope.launch(start = CoroutineStart.LAZY) {
          try {
            ensureActive()
            // Checked again because configure or setEnabled may have run after the batch was
            // taken.
            if (state.value.period != batch.period || !state.value.enabled) return@launch
            val payload =
                json.encodeToString(
                    DiagnosticBatch.serializer(),
                    DiagnosticBatch(
                        platform = batch.platform,
                        appVersion = batch.version,
                        osMajor = batch.osMajor,
                        events = batch.events,
                    ),
                )
            // Payloads over 8192 UTF-8 bytes are not sent.
            if (payload.encodeToByteArray().size <= 8192) send(payload)
          } catch (cause: CancellationException) {
            throw cause
          } catch (_: Exception) {
            // Failed uploads are dropped silently.
          }
        }
    val current = upload.value
    // If another flush installed an upload first, this job is cancelled and its batch is not sent.
    if (current?.isActive == true || !upload.compareAndSet(current, job)) {
      job.cancel()
      return null
    }
    if (state.value.period != batch.period || !state.value.enabled) {
      job.cancel()
    } else job.start()
    return job
  }

  internal fun queued(): List<DiagnosticEvent> = state.value.events

  internal fun close() {
    timer.cancel()
    upload.value?.cancel()
    // The period bump makes uploads and reports tied to the old period stand down.
    state.update { it.copy(enabled = false, events = emptyList(), period = it.period + 1) }
  }

  companion object {
    private val versionPattern = Regex("""[0-9]{1,6}(\.[0-9]{1,6}){0,3}""")
    private val platforms = setOf("android", "ios", "macos")
    private val outcomes = setOf("ok", "error")
    private val metrics =
        setOf(
            "app_open",
            "store_open",
            "client_save",
            "record_save",
            "form_publish",
            "body_chart_open",
            "pdf_export",
            "backup_export",
            "backup_restore",
        )
  }
}
