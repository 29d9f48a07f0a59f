/*
 * Converts between RosterEntry values and Firestore documents stored at a per-user devices path
 * built by Synced.Devices, keyed by each device's id. publish writes one entry's fields, list
 * reads every document back into entries, and remove deletes one by id. Each call passes the
 * caller's id token straight to the Firestore client and returns its ApiResult.
 */
package com.valbelio.paperbark.account

import com.valbelio.paperbark.lan.RosterEntry
import com.valbelio.paperbark.sync.ApiResult

/** Reads and writes the synced device roster: this device's descriptor, the others it can see. */
class DeviceRoster(private val firestore: FirestoreApi) {

    /**
     * The port is widened to Long for the integer field, and updatedAt is written as a plain
     * integer rather than a timestamp value.
     */
    suspend fun publish(idToken: String, uid: String, entry: RosterEntry): ApiResult<Unit> =
        firestore.set(
            idToken,
            Synced.Devices.path(uid, entry.id),
            mapOf(
                "name" to FirestoreValue.string(entry.name),
                "platform" to FirestoreValue.string(entry.platform),
                "publicKey" to FirestoreValue.string(entry.publicKey),
                "addresses" to FirestoreValue.strings(entry.addresses),
                "port" to FirestoreValue.integer(entry.port.toLong()),
                "updatedAt" to FirestoreValue.integer(entry.updatedAt),
            ),
        )

    /**
     * A failed listing is returned unchanged, and a successful one is rebuilt entry by entry.
     */
    suspend fun list(idToken: String, uid: String): ApiResult<List<RosterEntry>> =
        when (val listed = firestore.list(idToken, Synced.Devices.path(uid))) {
            is ApiResult.Failed -> listed
            is ApiResult.Ok -> ApiResult.Ok(
                listed.value.mapNotNull { document ->
                    val publicKey = document.string("publicKey") ?: return@mapNotNull null
                    RosterEntry(
                        id = document.id,
                        name = document.string("name").orEmpty(),
                        platform = document.string("platform").orEmpty(),
                        publicKey = publicKey,
                        addresses = document.stringList("addresses"),
                        port = document.long("port")?.toInt() ?: 0,
                        updatedAt = document.epochMillis("updatedAt") ?: 0L,
                    )
                },
            )
        }

    /**
     * The document is addressed by its device id.
     */
    suspend fun remove(idToken: String, uid: String, deviceId: String): ApiResult<Unit> =
        firestore.delete(idToken, Synced.Devices.path(uid, deviceId))
}
