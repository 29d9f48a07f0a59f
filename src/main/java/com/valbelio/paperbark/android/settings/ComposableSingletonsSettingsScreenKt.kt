package com.valbelio.paperbark.android.settings

import androidx.compose.runtime.Composable
import com.valbelio.paperbark.android.auth.AccountRow
import com.valbelio.paperbark.android.ui.components.PbTopBar

internal object ComposableSingletonsSettingsScreenKt {
    /**
     * Each lambda is created once in this object and shared by every use.
     */
    val lambda1589657429: @Composable () -> Unit = { PbTopBar("Settings") }

    val lambda1175430432: @Composable () -> Unit = { AccountRow() }
}
