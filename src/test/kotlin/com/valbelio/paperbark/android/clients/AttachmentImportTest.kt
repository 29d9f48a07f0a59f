package com.valbelio.paperbark.android.clients

import java.io.ByteArrayInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AttachmentImportTest {
    @Test
    fun readsUpToTheLimitAndRefusesAnythingLarger() {
        val exact = ByteArray(20_000) { it.toByte() }
        assertArrayEquals(exact, AttachmentImport.read(ByteArrayInputStream(exact), reportedSize = null, limit = 20_000))
        // A stream that runs past the limit is refused even when its reported size is wrong.
        assertThrows(AttachmentImport.TooLarge::class.java) {
            AttachmentImport.read(ByteArrayInputStream(ByteArray(20_001)), reportedSize = 10, limit = 20_000)
        }
        // A reported size over the limit is refused before anything is read.
        assertThrows(AttachmentImport.TooLarge::class.java) {
            AttachmentImport.read(ByteArrayInputStream(ByteArray(0)), reportedSize = 20_001, limit = 20_000)
        }
    }
}
