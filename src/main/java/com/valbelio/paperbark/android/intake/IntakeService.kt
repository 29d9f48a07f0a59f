package com.valbelio.paperbark.android.intake

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import com.valbelio.paperbark.android.core.AppConfig
import com.valbelio.paperbark.domain.Settings
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.IntakeImport
import com.valbelio.paperbark.domain.IntakeLink
import com.valbelio.paperbark.domain.IntakeLinkStatus
import com.valbelio.paperbark.store.CollectResult
import com.valbelio.paperbark.store.CreateResult
import com.valbelio.paperbark.store.IntakeCrypto
import com.valbelio.paperbark.store.IntakeRelayClient
import com.valbelio.paperbark.store.KtorIntakeRelay
import com.valbelio.paperbark.store.PaperbarkStore
import java.util.UUID
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Active relay app key: the user's override if set, else the build-time default from [AppConfig]. */
val Settings.effectiveAppKey: String get() = relayAppKey.ifBlank { AppConfig.current.relayAppKey }

/** Active relay base URL: the user's override if set, else the build-time default from [AppConfig]. */
val Settings.effectiveBaseUrl: String get() = relayBaseUrl.ifBlank { AppConfig.current.relayBaseUrl }

/**
 * There is no default: reading this without an enclosing provider throws. Changing the provided
 * value recomposes everything beneath the provider.
 */
val LocalIntake: ProvidableCompositionLocal<IntakeService> = staticCompositionLocalOf<IntakeService> {
    error("No intake service")
}

/**
 * Intake orchestration: each link gets its own key pair, the relay carries the encrypted
 * submission, and the private key is deleted once the submission is imported.
 */
class IntakeService(
    private val store: PaperbarkStore,
    private val crypto: IntakeCrypto,
    private val relay: (baseUrl: String, appKey: String) -> IntakeRelayClient =
        { baseUrl, appKey -> KtorIntakeRelay(baseUrl, appKey) },
) {
    /** Whether a relay app key is set. */
    val isConfigured: Boolean
        get() = store.settings.value.relayAppKey.isNotBlank()

    /** The text sent to the client together with their intake link. */
    fun message(client: Client, link: IntakeLink): String =
        "Hi ${client.firstName}, before your first session please fill in your history here: ${link.url}" +
            ", it takes about 10 minutes and only I can read it."

    /** Mints a link with a fresh key and relays the form. A failed mint deletes its key; nothing
     *  is partially on file. */
    suspend fun send(client: Client, template: ChartTemplate): SendResult {
        val settings = store.settings.value
        if (settings.effectiveAppKey.isBlank()) return SendResult.NeedsSetup
        // A random suffix gives every link its own key entry, so deleting one link's key never
        // touches another's.
        val keyRef = "intake.${UUID.randomUUID()}"
        // The key pair exists before the relay call because the relay needs the public key to mint
        // the link.
        val publicKey = crypto.generateKeyPair(keyRef) // the public key goes to the relay
        val minted = withContext(Dispatchers.IO) {
            relay(settings.effectiveBaseUrl, settings.effectiveAppKey).createLink(
                template = template,
                publicKey = publicKey,
                practitionerName = settings.practitionerName.ifBlank { "Your practitioner" },
                clientFirstName = client.firstName,
            )
        }
        when (minted) {
            is CreateResult.Failed -> {
                // Nothing references this key once minting fails, so it is removed here rather
                // than left orphaned.
                crypto.delete(keyRef)
                return SendResult.Failed(minted.reason)
            }
            is CreateResult.Created -> {
                val link = IntakeLink(
                    id = minted.link.id,
                    clientId = client.id,
                    templateId = template.id,
                    templateVersion = template.version,
                    url = minted.link.url,
                    collectToken = minted.link.collectToken,
                    publicKey = publicKey,
                    privateKeyRef = keyRef,
                    createdAt = Clock.System.now(),
                    expiresAt = minted.link.expiresAt,
                )
                // The link is stored only after the relay confirms it. privateKeyRef is kept so
                // collect and cancel can find the key later.
                store.upsert(link)
                return SendResult.Sent(link)
            }
        }
    }

    /** Collects from the relay, decrypts, imports. Any failure while reading or importing the
     *  submission is reported as a failed result. */
    suspend fun collect(link: IntakeLink): Collected {
        // Links that are no longer pending never reach the relay again.
        if (!link.isPending) return Collected.StillWaiting
        val settings = store.settings.value
        if (settings.effectiveAppKey.isBlank()) return Collected.Failed("Intake link not set up")
        // The template is looked up by the version the link was minted with, so answers are
        // imported against that form even if it was later edited.
        val template = store.template(link.templateId, link.templateVersion)
            ?: return Collected.Failed("Form no longer exists")
        val result = withContext(Dispatchers.IO) {
            relay(settings.effectiveBaseUrl, settings.effectiveAppKey).collect(link)
        }
        when (result) {
            CollectResult.Pending -> return Collected.StillWaiting
            CollectResult.Gone -> {
                // The relay no longer has this link: mark it expired locally.
                store.upsert(link.copy(status = IntakeLinkStatus.expired))
                return Collected.Expired
            }
            is CollectResult.Failed -> return Collected.Failed(result.reason)
            is CollectResult.Received -> {
                // If decrypt or record throws, the link stays pending and a later collect can
                // retry it.
                return try {
                    val plaintext = crypto.decrypt(
                        alias = link.privateKeyRef,
                        ephemeralPubKey = result.submission.ephemeralKey,
                        iv = result.submission.iv,
                        ciphertext = result.submission.encrypted,
                    )
                    val record = IntakeImport.record(plaintext, link, template, Clock.System.now())
                    // The record is stored before the link points at it, so a received link's
                    // recordId always names a stored record.
                    store.upsert(record)
                    val received = link.copy(
                        status = IntakeLinkStatus.received,
                        recordId = record.id,
                    )
                    store.upsert(received)
                    // the submission is imported, so the private key is no longer needed
                    crypto.delete(link.privateKeyRef)
                    // and the relay may let the submission go.
                    withContext(Dispatchers.IO) {
                        relay(settings.effectiveBaseUrl, settings.effectiveAppKey).confirmCollected(link)
                    }
                    Collected.Received(received)
                } catch (e: Exception) {
                    Collected.Failed("Couldn't read the submission")
                }
            }
        }
    }

    /** Collects every pending link, optionally only those of one client. */
    suspend fun collectPending(clientId: String? = null) {
        // This works on a snapshot. Links are collected one at a time and each result is
        // discarded, since collect writes outcomes to the store.
        val links = store.intakeLinks.value.filter {
            it.isPending && (clientId == null || it.clientId == clientId)
        }
        for (link in links) collect(link)
    }

    /** Cancel: closes the link at the relay, then deletes its private key and the local row. */
    suspend fun cancel(link: IntakeLink) {
        val settings = store.settings.value
        withContext(Dispatchers.IO) {
            relay(settings.effectiveBaseUrl, settings.effectiveAppKey).cancel(link)
        }
        // The relay is closed first. If that call throws, the key and the row remain, so cancel
        // can be retried.
        crypto.delete(link.privateKeyRef)
        store.deleteIntakeLink(link.id)
    }

    sealed class Collected {
        data class Received(val link: IntakeLink) : Collected()
        data object StillWaiting : Collected()
        data object Expired : Collected()
        data class Failed(val reason: String) : Collected()
    }

    sealed class SendResult {
        data class Sent(val link: IntakeLink) : SendResult()
        /** No relay app key is set; nothing was created. */
        data object NeedsSetup : SendResult()
        data class Failed(val reason: String) : SendResult()
    }
}
