package com.valbelio.paperbark.store

/**
 * Bytes are written under storedName exactly as given; this adds no name or size check.
 */
internal suspend fun StoreCore.putAttachmentBytes(storedName: String, bytes: ByteArray) = files.write(storedName, bytes)
