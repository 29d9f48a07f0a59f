/*
 * Shows a full-screen dialog that renders one page of a PDF at a time and enables approval only
 * after the user has opened every page and ticked a checkbox. A produceState coroutine renders the
 * page at index on the IO dispatcher into a ReviewedPage holding the bitmap and the page count. A
 * DisposableEffect recycles each bitmap when it is replaced, and a LaunchedEffect adds each loaded
 * index to seen. allSeen compares the size of seen with the page count to gate both the checkbox
 * and the confirm button.
 */
package com.valbelio.paperbark.android.share

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

@Composable
fun PdfReview(file: File, onDone: () -> Unit, onApprove: () -> Unit) {
    val appearance = LocalPb.current
    // index, seen and checked are keyed on file, so a different file restarts at page 0 with no
    // pages seen and the box unticked.
    var index by remember(file) { mutableIntStateOf(0) }
    var seen by remember(file) { mutableStateOf(emptySet<Int>()) }
    var checked by remember(file) { mutableStateOf(false) }
    // zoom and failed are also keyed on index, so moving to another page resets the zoom and
    // clears an earlier failure.
    var zoom by remember(file, index) { mutableStateOf(false) }
    var failed by remember(file, index) { mutableStateOf(false) }
    // The coroutine restarts whenever file or index changes; resetting value to null first shows
    // the loading text instead of the old page while the new one renders.
    val page by produceState<ReviewedPage?>(null, file, index) {
        value = null
        try {
            value = withContext(Dispatchers.IO) {
                val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                // The renderer closes the descriptor with itself; one it refuses is closed here.
                val renderer = try { PdfRenderer(descriptor) } catch (error: Exception) { descriptor.close(); throw error }
                renderer.use {
                    it.openPage(index).use { page ->
                        val width = 1440
                        // Height keeps the page's aspect ratio at a fixed 1440-pixel width, using
                        // Long arithmetic so the product cannot overflow Int; a 612 by 792 page
                        // gives 1440 * 792 / 612 = 1863 after integer division.
                        val height = (page.height * width.toLong() / page.width).toInt()
                        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        try {
                            // Parts of the page the PDF does not paint show as white rather than
                            // as the bitmap's initial empty pixels.
                            bitmap.eraseColor(android.graphics.Color.WHITE)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            ReviewedPage(bitmap, it.pageCount)
                        } catch (error: Throwable) {
                            // A bitmap that fails to render never reaches the DisposableEffect, so
                            // it has to be recycled here.
                            bitmap.recycle()
                            throw error
                        }
                    }
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so that a load superseded by a new index or file ends quietly instead of
            // being reported as a failure.
            throw error
        } catch (_: Exception) {
            // page stays null, so the error text shows and the navigation and zoom buttons stay
            // disabled.
            failed = true
        }
    }
    // The bitmap is captured when the effect starts, so onDispose recycles the outgoing page's
    // bitmap once a new page arrives or the dialog leaves composition.
    DisposableEffect(page) { val bitmap = page?.bitmap; onDispose { bitmap?.recycle() } }
    // index still matches the loaded page, because changing index first resets page to null, and a
    // null page adds nothing.
    LaunchedEffect(page) { page?.let { seen = seen + index } }
    val loaded = page
    // seen holds distinct indexes that the buttons keep within 0 until count, so its size equals
    // count only when every page has loaded; for a 3-page PDF, this means visiting 0, 1 and 2.
    val allSeen = loaded != null && seen.size == loaded.count
    Dialog(onDismissRequest = onDone, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = appearance.paper) {
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("Review PDF", style = PbFont.headline, color = appearance.ink)
                    TextButton(onClick = onDone) { Text("Close") }
                }
                Text(
                    "Read every page. Clinical notes can still identify someone through workplaces, relatives or distinctive events. If any identifying details remain, close this preview and do not share this copy.",
                    color = appearance.inkMuted,
                    style = PbFont.caption,
                )
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                    val width = maxWidth
                    // Scroll state is keyed on index, so each new page opens scrolled to the
                    // top-left.
                    val verticalScroll = remember(index) { ScrollState(0) }
                    val horizontalScroll = remember(index) { ScrollState(0) }
                    Column(
                        Modifier.fillMaxSize().verticalScroll(verticalScroll).horizontalScroll(horizontalScroll),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        if (loaded != null) {
                            Image(
                                loaded.bitmap.asImageBitmap(),
                                "PDF page ${index + 1} of ${loaded.count}",
                                Modifier.width(if (zoom) width * 1.8f else width).aspectRatio(loaded.bitmap.width.toFloat() / loaded.bitmap.height),
                            )
                        } else {
                            Text(if (failed) "This PDF could not be displayed. Close and prepare a new copy." else "Loading PDF…", color = appearance.inkMuted)
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // Disabled while a page loads or has failed, so index cannot change in
                    // mid-render and stays within 0 until count.
                    TextButton(onClick = { index -= 1 }, enabled = loaded != null && index > 0) { Text("Previous") }
                    TextButton(onClick = { zoom = !zoom }, enabled = loaded != null) { Text(if (zoom) "Fit page" else "Zoom in") }
                    TextButton(onClick = { index += 1 }, enabled = loaded != null && index + 1 < loaded.count) { Text("Next") }
                }
                Text(loaded?.let { "Page ${index + 1} of ${it.count}" } ?: "PDF preview", color = appearance.inkMuted, style = PbFont.caption)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The box cannot be ticked until allSeen holds.
                    Checkbox(checked, { checked = it }, enabled = allSeen)
                    Text(
                        "I have checked this copy for names, contact details, patient numbers, exact dates, workplaces, relatives’ names and distinctive events.",
                        color = appearance.ink,
                        style = PbFont.caption,
                    )
                }
                if (!allSeen) Text("Open every page before confirming your review.", color = appearance.inkMuted, style = PbFont.caption)
                // Approval needs both conditions: every page opened and the box ticked.
                PbPrimaryButton("Confirm review", enabled = allSeen && checked, onClick = onApprove)
            }
        }
    }
}
