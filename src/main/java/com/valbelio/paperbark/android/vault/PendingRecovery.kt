/*
 * Saves an account file and an Envelope together as one JSON checkpoint tagged with a fixed domain
 * string, and loads it back. write goes through writeAtomically, so after an interrupted write
 * read may find only the ".part" sibling; read decodes whichever exists and promotes the sibling
 * to the main name. clear removes both names.
 */
package com.valbelio.paperbark.android.vault

import com.valbelio.paperbark.crypto.Envelope
import com.valbelio.paperbark.local.AccountFile
import com.valbelio.paperbark.local.LocalAccount
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal class PendingRecovery(private val file: File) {
    /**
     * Value returned by read, holding the decoded account and its envelope.
     */
    data class Saved(val account: AccountFile, val code: Envelope)

    /**
     * With unknown keys disallowed, an Envelope carrying extra fields fails to decode instead of
     * dropping them.
     */
    private val json = Json { ignoreUnknownKeys = false }

    fun write(account: AccountFile, code: Envelope) {
        val value = buildJsonObject {
            put("domain", "paperbark.android.pending-recovery.v1")
            // The account is embedded as parsed JSON rather than a quoted string, so read can hand
            // its text straight back to LocalAccount.decode.
            put("account", json.parseToJsonElement(LocalAccount.encode(account)))
            put("code", json.encodeToJsonElement(code))
        }
        file.writeAtomically(value.toString())
    }

    @Throws(IOException::class)
    fun read(): Saved? {
        // Falls back to the temporary file left behind by an interrupted write.
        val path = when {
            file.exists() -> file
            File(file.parentFile, "${file.name}.part").exists() -> File(file.parentFile, "${file.name}.part")
            else -> return null
        }
        // Rejects empty files and files over 64 KiB before parsing; a zero-byte ".part" fails here
        // with IllegalArgumentException.
        require(path.length() in 1..65536L) {
            "The setup checkpoint could not be read."
        }
        val root = json.parseToJsonElement(path.readText()).jsonObject
        // The top-level keys must match exactly, so a missing or extra key fails.
        require(root.keys == setOf("domain", "account", "code"))
        require(root.getValue("domain").jsonPrimitive.content == "paperbark.android.pending-recovery.v1")
        val account = LocalAccount.decode(root.getValue("account").toString())
        val code = json.decodeFromJsonElement<Envelope>(root.getValue("code"))
        val saved = Saved(account, code)
        // The promotion runs only after both decodes succeed, so an unreadable ".part" never
        // replaces the main name.
        if (path != file) {
            path.moveOnto(file)
        }
        return saved
    }

    fun clear() {
        val part = File(file.parentFile, "${file.name}.part")
        // A failed delete throws IllegalStateException rather than leaving a checkpoint that a
        // later read would load.
        if (part.exists() && !part.delete()) {
            error("The setup checkpoint could not be removed.")
        }
        if (file.exists() && !file.delete()) {
            error("The setup checkpoint could not be removed.")
        }
    }
}
