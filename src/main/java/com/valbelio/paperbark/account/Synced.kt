package com.valbelio.paperbark.account

/**
 * The synced collections and documents.
 *
 * Paths resolve against `{uid}` — the authenticated user's id.
 */
enum class Synced(private val template: String) {
    /** The profile doc — `users/{uid}`. */
    Profile("users/{uid}"),

    /** The account key — `users/{uid}/keys/account`. */
    AccountKey("users/{uid}/keys/account"),

    /** Templates — `users/{uid}/templates`. */
    Templates("users/{uid}/templates"),

    /** Devices — `users/{uid}/devices`. */
    Devices("users/{uid}/devices");

    /** The collection path for [uid], further scoped to document [id] when one is given. */
    fun path(uid: String, id: String = ""): String {
        val collection = template.replace("{uid}", uid)
        // An empty id yields the bare collection, so Templates.path("u1", "t9") gives
        // "users/u1/templates/t9" while Templates.path("u1") gives "users/u1/templates".
        return if (id.isEmpty()) collection else "$collection/$id"
    }
}
