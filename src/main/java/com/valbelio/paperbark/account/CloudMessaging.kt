/*
 * Wraps a cloud document store for practitioner-to-practitioner messaging, including profiles,
 * conversation rooms, messages and reports, and turns its results into ApiResult values. Each
 * method validates its input locally and returns Failed before any store call when a check fails.
 * A conversation starts with request, which builds a room whose id is the two member ids joined by
 * a colon. state then changes that room's status, send and messages write and read its messages,
 * and inbox lists the caller's rooms.
 */
package com.valbelio.paperbark.account

import com.valbelio.paperbark.sync.ApiResult
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class CloudMessaging(private val cloud: FirestoreApi) {
    /**
     * A missing document gives Ok(null) rather than a failure, and a missing name or practice
     * becomes an empty string.
     */
    suspend fun profile(token: String, uid: String): ApiResult<PractitionerProfile?> =
        when (val result = cloud.get(token, "practitioners/$uid")) {
            is ApiResult.Ok -> ApiResult.Ok(
                result.value?.let { PractitionerProfile(it.string("name").orEmpty(), it.string("practice").orEmpty(), it.boolean("enabled")) },
            )
            is ApiResult.Failed -> result
        }

    suspend fun enable(token: String, uid: String, name: String, practice: String): ApiResult<Unit> {
        // The name is trimmed and capped at 120 characters; practice is capped at 160 characters
        // but not trimmed.
        if (name.isBlank()) return ApiResult.Failed("Add your practitioner name in Settings first.")
        return cloud.set(token, "practitioners/$uid", mapOf(
            "name" to FirestoreValue.string(name.trim().take(120)),
            "practice" to FirestoreValue.string(practice.take(160)),
            "enabled" to buildJsonObject { put("booleanValue", true) },
        ))
    }

    suspend fun inbox(token: String, uid: String): ApiResult<List<PractitionerChat>> =
        when (val result = cloud.messageQuery(token, uid)) {
            is ApiResult.Ok -> ApiResult.Ok(result.value.mapNotNull { doc ->
                val other = doc.stringList("members").firstOrNull { it != uid } ?: return@mapNotNull null
                PractitionerChat(doc.id, doc.strings("names")[other] ?: "Practitioner", doc.string("initiator").orEmpty(), doc.string("state").orEmpty())
            }.sortedBy { it.name })
            is ApiResult.Failed -> result
        }

    suspend fun messages(token: String, uid: String, room: String): ApiResult<List<PractitionerMessage>> {
        if (!validRoom(room)) return ApiResult.Failed("Invalid conversation.")
        return when (val result = cloud.messageQuery(token, uid, room)) {
            is ApiResult.Ok -> ApiResult.Ok(result.value.mapNotNull { doc ->
                PractitionerMessage(doc.id, doc.string("sender") ?: return@mapNotNull null, doc.string("body") ?: return@mapNotNull null)
            })
            is ApiResult.Failed -> result
        }
    }

    suspend fun request(token: String, uid: String, invitation: String): ApiResult<Unit> {
        val other = invitationId(invitation) ?: return ApiResult.Failed("Paste a valid Paperbark invitation.")
        if (other == uid) return ApiResult.Failed("Use another practitioner's invitation.")
        // A failed lookup is treated the same as a missing profile, so both give the same "enable
        // first" error.
        val own = (profile(token, uid) as? ApiResult.Ok)?.value
        val peer = (profile(token, other) as? ApiResult.Ok)?.value
        if (own == null || !own.enabled || peer == null || !peer.enabled) return ApiResult.Failed("Both practitioners must enable cloud messaging first.")
        // Sorting makes the room path independent of who asks: users "b" and "a" both produce
        // "practitionerRooms/a:b".
        val members = listOf(uid, other).sorted()
        return cloud.createMessageDocument(token, "practitionerRooms/${members.joinToString(":")}", mapOf(
            "members" to FirestoreValue.strings(members),
            "names" to FirestoreValue.map(mapOf(uid to FirestoreValue.string(own.name), other to FirestoreValue.string(peer.name))),
            "initiator" to FirestoreValue.string(uid),
            "state" to FirestoreValue.string("pending"),
        ))
    }

    suspend fun state(token: String, room: String, state: String): ApiResult<Unit> {
        // Only "accepted" and "blocked" may be written; "pending" is set solely by request.
        if (!validRoom(room) || state !in listOf("accepted", "blocked")) return ApiResult.Failed("Invalid conversation change.")
        return cloud.merge(token, "practitionerRooms/$room", mapOf("state" to FirestoreValue.string(state)), listOf("state"))
    }

    suspend fun send(token: String, uid: String, room: String, id: String, body: String): ApiResult<Unit> {
        val text = body.trim()
        // The length limit applies after trimming, so a body of only whitespace is rejected as
        // empty.
        if (!validRoom(room) || !validId(id) || text.isEmpty() || text.length > 2_000)
            return ApiResult.Failed("Messages must be between 1 and 2,000 characters.")
        return cloud.createMessageDocument(token, "practitionerRooms/$room/messages/$id", mapOf(
            "sender" to FirestoreValue.string(uid),
            "body" to FirestoreValue.string(text),
        ))
    }

    suspend fun report(token: String, uid: String, room: String, id: String): ApiResult<Unit> {
        if (!validRoom(room) || !validId(id)) return ApiResult.Failed("Invalid conversation.")
        // Reports are keyed by the caller-supplied id, not by room.
        return cloud.createMessageDocument(token, "practitionerReports/$id", mapOf(
            "reporter" to FirestoreValue.string(uid),
            "room" to FirestoreValue.string(room),
        ))
    }

    companion object {
        fun validId(id: String) = id.matches(Regex("[A-Za-z0-9_-]{1,128}"))
        /**
         * The string must split into exactly two valid ids: "a:b" passes, "a:b:c" has three parts,
         * and ":b" has an empty part that validId rejects.
         */
        fun validRoom(id: String) = id.split(':').size == 2 && id.split(':').all(::validId)
        fun invitationId(link: String): String? {
            val id = link.trim().removePrefix("com.valbelio.paperbark://practitioner/")
            // The startsWith check is needed because removePrefix returns the text unchanged when
            // the prefix is absent, so a bare id would otherwise pass.
            return id.takeIf { link.trim().startsWith("com.valbelio.paperbark://practitioner/") && validId(it) }
        }
    }
}
