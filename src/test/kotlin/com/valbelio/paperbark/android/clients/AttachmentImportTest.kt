package com.valbelio.paperbark.android.clients

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import com.valbelio.paperbark.android.Screen
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1800dp")
class AttachmentImportTest {
    companion object {
        @JvmStatic @BeforeClass fun host() = Screen.hostSettings()
    }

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

    /** A record's attachments icon opens that record's list; a file picked there is kept with it and counted for the client. */
    @Test
    fun fileAddedFromARecordIsListedWithThatRecord() {
        val screen = Screen.launch(mapOf("PB_DEMO" to "1", "PB_NO_LOCK" to "1"))
        screen.waitForText("Alex Brown").tap("Alex Brown").waitForText("Fascial release").tap("Fascial release")
        screen.waitForText("1 muscle marked").tap("Attachments").waitForText("to this record.")
        val scan = File(screen.activity.cacheDir, "share/scan.txt").apply { parentFile!!.mkdirs(); writeText("scan") }
        screen.tap("Add").waitForText("File").tap("File")
        val pick = shadowOf(screen.activity).nextStartedActivityForResult.intent
        val uri = FileProvider.getUriForFile(screen.activity, "${screen.activity.packageName}.files", scan)
        shadowOf(screen.activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        // Listed in the record's own list (which holds only attachments with its id), and counted on the client's page.
        screen.waitForText("scan.txt").back().waitForText("1 muscle marked").back()
        screen.waitFor { listOf("Attachments", "1") in screen.texts().windowed(2) }
    }
}
