/*
 * Holds two tests. One launches the demo app and finds the stored snippet on the Snippets tab. The
 * other works the SQL store directly: it writes, replaces and deletes a snippet, reopening the
 * database from the same file between steps so each change is read back after a close.
 */
package com.valbelio.paperbark.android.snippets

import com.valbelio.paperbark.android.Screen
import com.valbelio.paperbark.domain.Snippet
import com.valbelio.paperbark.store.DriverFactory
import com.valbelio.paperbark.store.SqlStore
import com.valbelio.paperbark.store.newId
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
class SnippetsScreenTest {
    companion object {
        @JvmStatic @BeforeClass fun host() = Screen.hostSettings()
    }

    /** The snippet the demo stores is listed, title and text, on the Snippets tab. */
    @Test
    fun storedSnippetIsListedOnTheSnippetsTab() {
        val screen = Screen.launch(mapOf("PB_DEMO" to "1", "PB_NO_LOCK" to "1"))
        screen.waitForText("Alex Brown")
        screen.tap("Snippets").waitForText("Post-treatment advice")
        assertTrue(screen.texts().any { it.startsWith("Drink water, gentle walk") })
    }

    /** What the sheet's Save and Delete call: a snippet is kept across a reopen, an edit replaces it, a delete drops it. */
    @Test
    fun snippetIsSavedEditedAndDeletedInTheEncryptedStore() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // Every open builds a new driver over the same snippets.db, so whatever a reopened store
        // lists must have been persisted by the closed store.
        fun open() = runBlocking { SqlStore.open(DriverFactory(context, "snippets.db"), File(context.filesDir, "files").path) }
        val store = open()
        val snippet = Snippet(id = newId(), title = "Ice", body = "10 minutes, twice a day.")
        store.upsert(snippet)
        // Upserting the same id replaces the snippet instead of adding a second one, so a single
        // snippet with the new body is expected after the reopen.
        store.upsert(snippet.copy(body = "15 minutes."))
        store.tryClose()

        val reopened = open()
        assertEquals(listOf(snippet.copy(body = "15 minutes.")), reopened.snippets.value)
        reopened.deleteSnippet(snippet.id)
        reopened.tryClose()
        // run closes the third store after reading its list, and that list must be empty.
        assertTrue(open().run { snippets.value.also { tryClose() } }.isEmpty())
    }
}
