package com.valbelio.paperbark.lan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Wire schema for the paperbark LAN sync messages. Each message is encoded as JSON
 * with a `"type"` discriminator using kotlinx.serialization polymorphism: every
 * subtype is `@Serializable @SerialName` and decoded by a shared `Json` whose
 * `classDiscriminator` is `"type"`.
 */
@Serializable
sealed class Msg {

    /** Asks to pair. */
    @Serializable
    @SerialName("pairRequest")
    data object PairRequest : Msg()

    /** The key proof `{"proof": <hex>}`. */
    @Serializable
    @SerialName("pairCode")
    data class PairCode(val proof: String) : Msg()

    /** Confirms pairing with the given transcript. */
    @Serializable
    @SerialName("confirm")
    data class Confirm(val transcript: String) : Msg()

    /** Pairing approved. */
    @Serializable
    @SerialName("pairApproved")
    data object PairApproved : Msg()

    /** The pairing code was wrong. */
    @Serializable
    @SerialName("pairWrong")
    data object PairWrong : Msg()

    /** Pairing denied. */
    @Serializable
    @SerialName("pairDenied")
    data object PairDenied : Msg()

    /** Pairing accepted. */
    @Serializable
    @SerialName("pairAccepted")
    data object PairAccepted : Msg()

    /** Refused, with a reason. */
    @Serializable
    @SerialName("refused")
    data class Refused(val reason: String) : Msg()

    /** Announces a send, carrying what the receiver is believed to have. */
    @Serializable
    @SerialName("sending")
    data class Sending(val youHave: Long) : Msg()

    /** Offer: `{"have": N, "peers": [...]}`. */
    @Serializable
    @SerialName("offer")
    data class Offer(val have: Long, val peers: List<PeerWire>) : Msg()

    /** Trust decision. */
    @Serializable
    @SerialName("trust")
    data class Trust(val trusted: Boolean) : Msg()

    /** A batch of changes. */
    @Serializable
    @SerialName("changes")
    data class Changes(val entries: List<ChangeWire>) : Msg()

    /** End of change batches, up to the given seq. */
    @Serializable
    @SerialName("changesDone")
    data class ChangesDone(val upTo: Long) : Msg()

    /** The names of the files wanted. */
    @Serializable
    @SerialName("needFiles")
    data class NeedFiles(val names: List<String>) : Msg()

    /** One chunk of a file. */
    @Serializable
    @SerialName("file")
    data class FileChunk(
        val name: String,
        val index: Int,
        val count: Int,
        val data: String,
    ) : Msg()

    /** All files sent. */
    @Serializable
    @SerialName("filesDone")
    data object FilesDone : Msg()

    /** Orderly end of the session. */
    @Serializable
    @SerialName("bye")
    data object Bye : Msg()

    companion object {
        /** The shared codec instance. */
        val json = Json {
            // Each message carries its SerialName under this key, so a data object encodes as just
            // {"type":"bye"}.
            classDiscriminator = "type"
            // Extra fields from a peer are skipped instead of failing the decode, but an unknown
            // "type" value still fails.
            ignoreUnknownKeys = true
            // Fields that have default values are still written, so the peer never has to assume a
            // default.
            encodeDefaults = true
        }

        /**
         * The output is UTF-8 JSON with the "type" key added.
         */
        fun encode(msg: Msg): ByteArray = json.encodeToString(serializer(), msg).encodeToByteArray()

        /**
         * Malformed UTF-8 bytes become replacement characters rather than failing here. Bad JSON,
         * a missing field or an unrecognised "type" value throws a SerializationException, which
         * callers must handle.
         */
        fun decode(bytes: ByteArray): Msg = json.decodeFromString(serializer(), bytes.decodeToString())
    }
}
