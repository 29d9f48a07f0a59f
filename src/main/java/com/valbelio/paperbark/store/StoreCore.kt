package com.valbelio.paperbark.store

import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.PendingDraft
import com.valbelio.paperbark.diagnostics.Diagnostics
import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.IntakeLink
import com.valbelio.paperbark.domain.Settings
import com.valbelio.paperbark.domain.Snippet
import com.valbelio.paperbark.lan.DeviceIdentity
import com.valbelio.paperbark.lan.HlcClock
import com.valbelio.paperbark.lan.Peer
import com.valbelio.paperbark.lan.SyncEntry
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds decrypted state and clears it, together with the row cipher, on close.
 */
abstract class StoreCore(
  protected val files: AttachmentFiles,
  protected val cipher: RowCipher = RowCipher(null),
) : PaperbarkStore {

  protected val clientsFlow = MutableStateFlow<List<Client>>(emptyList())

  protected val templatesFlow = MutableStateFlow<List<ChartTemplate>>(emptyList())

  protected val recordsFlow = MutableStateFlow<List<ClientRecord>>(emptyList())

  protected val snippetsFlow = MutableStateFlow<List<Snippet>>(emptyList())

  protected val attachmentsFlow = MutableStateFlow<List<Attachment>>(emptyList())

  protected val settingsFlow = MutableStateFlow(Settings())

  protected val intakeLinksFlow = MutableStateFlow<List<IntakeLink>>(emptyList())

  /* The device identity and its known peers. */
  protected val deviceFlow = MutableStateFlow(DeviceIdentity(id = newId()))

  protected val peersFlow = MutableStateFlow<List<Peer>>(emptyList())

  private val versions = MutableStateFlow<Map<String, SyncEntry>>(emptyMap())

  private val sequence = MutableStateFlow(value = 0L)

  protected var seq: Long
    get() = sequence.value
    /**
     * Only this class can advance the sequence, while subclasses read it through seq.
     */
    private set(value) {
      sequence.value = value
    }

  private val clock =
    HlcClock(deviceId = { deviceFlow.value.id }, wallClockMillis = { Clock.System.now().toEpochMilliseconds() })

  /** One gate for state mutation and close, so a close cannot split a committed transaction. */
  private val mutationGate = Mutex()

  private val closing = MutableStateFlow(value = false)

  private val memoryReceipts = mutableMapOf<String, RecoveryReceipt>()

  private suspend fun <T> measured(metric: String, block: suspend () -> T): T {
    val span = Diagnostics.begin(metric)
    return try {
      block().also { span.finish("ok") }
    } catch (cancelled: CancellationException) {
      throw cancelled
    } catch (failure: Exception) {
      span.finish("error")
      throw failure
    }
  }

  /** Serialize every state mutation with close so no write can start after lock-time clearing. */
  protected suspend fun <T> mutate(block: suspend () -> T): T = mutationGate.withLock {
    // This is checked under the gate, so no mutation starts once close has begun. The caller gets
    // an IllegalStateException instead.
    check(!closing.value) { "The store is closing" }
    // Clear an accepted write if lock raced after mutation but before its transaction returned.
    try {
      block()
    } finally {
      // A failed write clears too, before its failure is rethrown.
      if (closing.value) clearDecryptedState()
    }
  }

  /**
   * Flip closing immediately, then close the driver when no atomic mutation is in progress.
   * Never block the coordinator waiting for a writer; that writer clears when it finishes.
   */
  protected fun requestClose(closeDriver: () -> Unit): Boolean {
    closing.value = true
    // If a writer holds the gate, this returns false without closing the driver. The flag set
    // above makes that writer's mutate clear the state when it finishes.
    if (!mutationGate.tryLock()) return false
    try {
      closeDriver()
    } catch (_: Exception) {
      // The finally block still clears decrypted state and releases the gate, so a failing driver
      // close returns false with nothing left in memory.
      return false
    } finally {
      clearDecryptedState()
      mutationGate.unlock()
    }
    return true
  }

  private fun clearDecryptedState() {
    clientsFlow.value = emptyList()
    templatesFlow.value = emptyList()
    recordsFlow.value = emptyList()
    snippetsFlow.value = emptyList()
    attachmentsFlow.value = emptyList()
    intakeLinksFlow.value = emptyList()
    settingsFlow.value = Settings()
    peersFlow.value = emptyList()
    deviceFlow.value = DeviceIdentity(id = "")
    versions.value = emptyMap()
    // Receipts live only in memory, so every receipt is lost on close.
    memoryReceipts.clear()
    cipher.clear()
  }

  /** Looks up a receipt in the non-durable in-memory journal; subclasses may override it. */
  protected open fun recoveryReceipt(operationKey: String): RecoveryReceipt? =
    memoryReceipts[operationKey]

  protected open suspend fun persistRecoveryCopy(
    record: ClientRecord,
    entry: SyncEntry,
    receipt: RecoveryReceipt,
  ) {
    persistRecord(record)
    persistSyncEntry(entry)
    // The receipt is stored only after both writes return, so a failure in either leaves no
    // receipt for this operation key.
    memoryReceipts[receipt.operationKey] = receipt
  }

  override suspend fun tryCreateRecoveredDraft(
    draft: PendingDraft,
    primitives: CryptoPrimitives,
  ): RecoveryCopyResult = try {
    mutate {
      createRecoveredDraft(draft, primitives)
    }
  } catch (cancelled: CancellationException) {
    throw cancelled
  } catch (_: Exception) {
    RecoveryCopyResult(status = RecoveryCopyStatus.failed)
  }
}
