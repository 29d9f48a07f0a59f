package com.valbelio.paperbark.android.sync

/** Device identity parsed from the attributes of a discovery TXT record. */
data class DeviceTxt(val id: String, val name: String, val platform: String) {
    companion object {
        private fun field(attributes: Map<String, ByteArray>, key: String): String? {
            val bytes = attributes[key] ?: return null
            // Blank values count as absent, so the caller's defaults apply.
            return String(bytes, Charsets.UTF_8).takeIf { it.isNotBlank() }
        }

        /** Null when the record carries no id. */
        fun parse(attributes: Map<String, ByteArray>): DeviceTxt? {
            val id = field(attributes, "id") ?: return null
            return DeviceTxt(
                id,
                field(attributes, "name") ?: "Another device",
                field(attributes, "platform") ?: "",
            )
        }
    }
}
