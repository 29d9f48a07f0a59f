/*
 * Shows the attachments of one client, or of one record when recordId is non-null, and lets the
 * user add, open, export and delete them. The list is re-read from the store whenever the observed
 * attachments value changes. Adds, opens, shares and deletes go through one ClientAction, whose
 * busy flag and error drive the status lines and disable most controls while work is running.
 * Images open in an in-app preview dialog and appear as row thumbnails, both decoded on the IO
 * dispatcher by decodeImage. Other files are handed to another app through a FileProvider content
 * URI.
 */
package com.valbelio.paperbark.android.clients

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import androidx.navigation.NavHostController
import com.valbelio.paperbark.android.core.Fmt
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.core.observe
import com.valbelio.paperbark.android.core.up
import com.valbelio.paperbark.android.ui.components.PbBarIcon
import com.valbelio.paperbark.android.ui.components.PbDialog
import com.valbelio.paperbark.android.ui.components.PbMenu
import com.valbelio.paperbark.android.ui.components.PbMenuItem
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbScaffold
import com.valbelio.paperbark.android.ui.components.PbSecondaryButton
import com.valbelio.paperbark.android.ui.components.PbTopBar
import com.valbelio.paperbark.android.ui.components.EmptyState
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.store.PaperbarkStore
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This file makes no size check of its own; the message appears only when ingestAttachment throws
 * AttachmentImport.TooLarge. The 25 MB figure is repeated in the help text of the list, so both
 * must change together.
 */
private const val FileLimitMessage =
    "This file is too large. Choose a file smaller than 25 MB, or shorten or compress the video first."

/**
 * Attachments for a client, or for one record when `recordId` is given.
 */
@Composable
fun AttachmentsScreen(nav: NavHostController, clientId: String, recordId: String?) {
    val store = LocalStore.current
    val c = LocalPb.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The observed value serves only as a remember key below, so any change to the store's
    // attachments triggers a fresh query.
    val all by store.attachments.observe()
    // The list is recomputed when the observed data, the client or the record changes; otherwise
    // the cached result is reused across recompositions.
    val attachments = remember(all, clientId, recordId) { store.attachments(clientId, recordId) }

    var confirmDelete by remember { mutableStateOf<Attachment?>(null) }
    // Kept as a MutableState object, not only as a delegate, so the non-composable openAttachment
    // can set it. The preview delegate on the next line reads and writes the same state.
    val previewState = remember { mutableStateOf<Attachment?>(null) }
    var preview by previewState
    var menuOpen by remember { mutableStateOf(false) }
    // One ClientAction per coroutine scope, so its busy and error state survives recomposition.
    val action = remember(scope) { ClientAction(scope) }
    // Holds both success and size-limit notices; failures reported by ClientAction live in
    // action.error instead.
    var error by remember { mutableStateOf<String?>(null) }

    // Shared by both pickers; each picker supplies its own fallback name and MIME type for
    // ingestAttachment to use.
    fun ingest(uri: Uri?, fallbackName: String, fallbackMime: String) {
        // The picker contracts deliver a null Uri when the user backs out, so cancelling does
        // nothing.
        if (uri == null) return
        // The earlier notice is cleared first. The copy then runs on the IO dispatcher, and the
        // success text is set only if the copy returns normally. A too-large file is caught here,
        // so the size-limit text shows in the muted colour. Any other exception is left to
        // action.run.
        action.run("Couldn\u2019t add that file. Check access and free space, then try again.") {
            error = null
            try {
                withContext(Dispatchers.IO) {
                    ingestAttachment(fallbackName, context, uri, store, fallbackMime, clientId, recordId)
                }
                error = "Attachment added."
            } catch (_: AttachmentImport.TooLarge) { error = FileLimitMessage }
        }
    }

    // The fallback name is built when the result arrives, from the local time as
    // day-month-two-digit-year and hour.minute with dots, ending in .jpg.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        ingest(
            uri,
            "Photo " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("d-M-yy HH.mm")) + ".jpg",
            "image/jpeg",
        )
    }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        ingest(uri, "File", "application/octet-stream")
    }

    // The empty handler swallows system back only while work is running; when not busy it is
    // disabled and back navigates normally.
    BackHandler(enabled = action.busy) {}

    PbScaffold(
        topBar = {
            PbTopBar(
                title = "Attachments",
                onBack = { if (!action.busy) nav.up() },
                actions = {
                    Box {
                        PbBarIcon(Icons.Outlined.Add, "Add",
                            onClick = { if (!action.busy) menuOpen = true })
                        PbMenu(expanded = menuOpen, onDismiss = { menuOpen = false }) {
                            PbMenuItem(
                                "Photo or video", Icons.Outlined.Image,
                                onClick = {
                                    menuOpen = false
                                    pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                                },
                            )
                            PbMenuItem("File", Icons.Outlined.Description,
                                onClick = { menuOpen = false; pickFile.launch(arrayOf("*/*")) })
                        }
                    }
                },
            )
        },
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .background(c.sheet),
            contentAlignment = Alignment.TopCenter,
        ) {
            LazyColumn(
                modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth(),
                contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 48.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Fixed string keys sit beside attachment ids in one LazyColumn, and Compose
                // rejects duplicate keys. Attachment ids must therefore be unique and must never
                // equal "help", "working", "message" or "empty".
                item(key = "help") {
                    Text(
                        "Photos, videos and files up to 25 MB each.",
                        color = c.inkMuted,
                        style = PbFont.caption,
                    )
                }

                if (action.busy) {
                    item(key = "working") { Text("Working…", color = c.inkMuted, style = PbFont.body) }
                }
                (action.error ?: error)?.let { message ->
                    item(key = "message") {
                        Text(message, color = if (action.error != null) c.rust else c.inkMuted, style = PbFont.body)
                    }
                }

                if (attachments.isEmpty()) {
                    item(key = "empty") {
                        // The wording follows the scope: "record" when recordId is set, otherwise
                        // "client".
                        EmptyState(
                            "No attachments",
                            "Add a photo, a scan or any file to this " +
                                (if (recordId == null) "client" else "record") + ".",
                        )
                    }
                }

                items(attachments, key = { it.id }) { attachment ->
                    AttachmentRow(
                        attachment = attachment,
                        onOpen = { openAttachment(action, previewState, context, store, attachment) },
                        onShare = { shareAttachment(action, context, store, attachment) },
                        onDelete = { confirmDelete = attachment },
                    )
                }
            }
        }
    }

    // Dismissing is ignored while busy. The dialog shows action.error itself, because the list
    // message behind it may be hidden.
    confirmDelete?.let { a ->
        PbDialog(
            title = "Delete attachment?",
            body = "${a.fileName} will be removed from this phone. Export a copy first if you need to keep it.",
            onDismiss = { if (!action.busy) confirmDelete = null },
        ) {
            action.error?.let { Text(it, color = c.rust, style = PbFont.body) }
            // Exporting starts the share chooser but leaves the dialog open, so the user can still
            // delete afterwards.
            PbPrimaryButton(
                "Export first",
                enabled = !action.busy,
                onClick = { shareAttachment(action, context, store, a) },
            )
            PbSecondaryButton(
                "Delete attachment",
                destructive = true,
                enabled = !action.busy,
                onClick = {
                    action.run("Couldn’t delete the attachment. Try again.") {
                        // The dialog is closed only through this callback, so it stays open unless
                        // deleteAttachment invokes it.
                        deleteAttachment(store, a) { confirmDelete = null }
                    }
                },
            )
            PbSecondaryButton("Cancel", enabled = !action.busy, onClick = { confirmDelete = null })
        }
    }

    preview?.let { a ->
        // Decode off the main thread, bounded in size.
        val bitmap = remember(a.id) { mutableStateOf<Bitmap?>(null) }
        val decoding = remember(a.id) { mutableStateOf(true) }
        // The effect is cancelled when the preview closes or the id changes. A null path or a
        // failed decode leaves the bitmap null and decoding false, which shows the "will not open"
        // text. Long edges above 2560 are subsampled down.
        LaunchedEffect(a.id) {
            bitmap.value = withContext(Dispatchers.IO) {
                store.attachmentPath(a)?.let { decodeImage(it, 2560) }
            }
            decoding.value = false
        }
        Dialog(onDismissRequest = { preview = null }) {
            Column(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(c.paper)
                    .padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                bitmap.value?.let { image ->
                    Image(
                        bitmap = image.asImageBitmap(),
                        contentDescription = a.fileName,
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.Fit,
                    )
                } ?: Text(
                    if (decoding.value) "Opening…" else "This file will not open as an image.",
                    modifier = Modifier.padding(24.dp),
                    color = c.inkMuted,
                    style = PbFont.body,
                )
                Text(
                    a.fileName,
                    modifier = Modifier.padding(8.dp),
                    color = c.inkMuted,
                    style = PbFont.caption,
                )
            }
        }
    }
}

/**
 * Both checks throw IllegalStateException when the store has no path or the path is not a regular
 * file, so callers inside action.run get a failure rather than a URI to a missing file. The
 * authority must match a FileProvider configured for the app, or getUriForFile throws.
 */
private fun contentUri(context: Context, store: PaperbarkStore, a: Attachment): Uri {
    val file = File(checkNotNull(store.attachmentPath(a)))
    check(file.isFile)
    return FileProvider.getUriForFile(context, "${context.packageName}.files", file)
}

internal fun openAttachment(
    action: ClientAction,
    previewState: MutableState<Attachment?>,
    context: Context,
    store: PaperbarkStore,
    a: Attachment,
) {
    // While busy the tap is dropped entirely, including image previews.
    if (action.busy) return
    // Images open in the in-app preview; everything else goes to another app.
    if (a.isImage) { previewState.value = a; return }
    // The read grant lets the chosen app open the private file through the content URI. The
    // chooser is titled with the file name.
    action.run("Couldn\u2019t open this attachment. Check that the file is available and an app can open this file type.") {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(contentUri(context, store, a), a.mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, a.fileName))
    }
}

// Export hands the stored file to another app through a content URI.
internal fun shareAttachment(action: ClientAction, context: Context, store: PaperbarkStore, a: Attachment) {
    // Same URI and grant as opening, but sent as EXTRA_STREAM with ACTION_SEND. This function does
    // not check busy itself; the delete dialog disables its export button instead.
    action.run("Couldn\u2019t share this attachment. Check that the file is available and try again.") {
        val intent = Intent(Intent.ACTION_SEND)
            .setType(a.mimeType)
            .putExtra(Intent.EXTRA_STREAM, contentUri(context, store, a))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, "Export attachment"))
    }
}

@Composable
internal fun AttachmentRow(
    attachment: Attachment,
    onOpen: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
) {
    val store = LocalStore.current
    val c = LocalPb.current
    var menuOpen by remember { mutableStateOf(false) }

    // Thumbnails decode a small version, off the main thread.
    val thumb = remember(attachment.id) { mutableStateOf<Bitmap?>(null) }
    // Only images get a thumbnail, decoded to at most about 96 pixels on the long edge. Other
    // types keep a null thumb and fall back to an icon.
    LaunchedEffect(attachment.id) {
        if (attachment.isImage) {
            thumb.value = withContext(Dispatchers.IO) {
                store.attachmentPath(attachment)?.let { decodeImage(it, maxEdge = 96) }
            }
        }
    }

    Row(
        // Tapping the row opens the attachment; the menu holds the rest.
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Read once into a local so the null check and the draw use the same value.
        val image = thumb.value
        if (image != null) {
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                Icon(
                    when {
                        // The PDF test comes first, so an attachment flagged both PDF and image
                        // gets the PDF icon.
                        attachment.isPdf -> Icons.Outlined.PictureAsPdf
                        attachment.isImage -> Icons.Outlined.Image
                        else -> Icons.Outlined.Description
                    },
                    contentDescription = null,
                    tint = c.inkMuted,
                )
            }
        }

        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                attachment.fileName,
                color = c.ink,
                style = PbFont.value,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "${Fmt.bytes(attachment.sizeBytes)} · ${Fmt.date(attachment.createdAt)}",
                color = c.inkMuted,
                style = PbFont.caption,
            )
        }

        // Share and delete sit behind this menu, so they do not compete with the whole-row tap
        // that opens the file.
        Box {
            PbBarIcon(Icons.Outlined.MoreVert, "More", onClick = { menuOpen = true })
            PbMenu(expanded = menuOpen, onDismiss = { menuOpen = false }) {
                PbMenuItem("Share", Icons.Outlined.Share, onClick = { menuOpen = false; onShare() })
                PbMenuItem("Delete", Icons.Outlined.Delete, destructive = true,
                    onClick = { menuOpen = false; onDelete() })
            }
        }
    }
}

/**
 * Decode a bitmap from a file on disk, subsampled by powers of two until its
 * longer edge is at most [maxEdge]. Returns null if decoding fails.
 */
internal fun decodeImage(path: String, maxEdge: Int): Bitmap? = runCatching {
    // The first pass reads only the dimensions without allocating pixels; if it fails, outWidth
    // and outHeight stay negative.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    var sample = 1
    // Integer division doubles the sample until the long edge fits. For 4000×3000 with maxEdge
    // 2560, 4000 exceeds the limit, and sample 2 gives 2000, so it stops at 2. With maxEdge 96,
    // sample 32 still gives 125, so it stops at 64 for a 62-pixel edge. Negative bounds leave the
    // sample at 1.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxEdge) sample *= 2
    // A full decode that returns null for unreadable data yields null, as does any exception
    // caught by runCatching.
    BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
}.getOrNull()
