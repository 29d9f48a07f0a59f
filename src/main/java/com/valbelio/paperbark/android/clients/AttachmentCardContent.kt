package com.valbelio.paperbark.android.clients

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valbelio.paperbark.android.ui.components.PbCardScope
import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.store.PaperbarkStore

/**
 * Builds the content lambda for one attachment card: a single row hosting the shared
 * attachment row with its open, share and delete actions.
 */
internal class AttachmentCardContent(
    private val attachment: Attachment,
    private val action: ClientAction,
    private val store: PaperbarkStore,
    private val ctx: Context,
    private val previewState: MutableState<Attachment?>,
    private val deletingState: MutableState<Attachment?>,
) : (PbCardScope) -> Unit {
    /**
     * Setting deletingState only marks the attachment as pending deletion; nothing is removed
     * here. A tap while action.busy is ignored, but open and share are not guarded at this level.
     */
    override fun invoke(scope: PbCardScope) {
        scope.row {
            AttachmentRow(
                attachment = attachment,
                onOpen = { openAttachment(action, previewState, ctx, store, attachment) },
                onShare = { shareAttachment(action, ctx, store, attachment) },
                onDelete = { if (!action.busy) deletingState.value = attachment },
            )
        }
    }
}
