/*
 * Hosts the app's main navigation: a NavHost fills the space above a bottom tab bar and holds four
 * tab destinations plus routes that open over the full screen. HomeShell owns the NavController
 * and passes it to every screen, so screens push their own routes. The shell reads the current
 * back stack entry to decide whether the bar shows and which tab is lit. Tapping a tab runs goTab,
 * which stores the tab's index and replaces the back stack with that tab; the saved index also
 * sets the NavHost's start destination.
 */
package com.valbelio.paperbark.android.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.valbelio.paperbark.android.clients.AttachmentsScreen
import com.valbelio.paperbark.android.clients.ClientDetailScreen
import com.valbelio.paperbark.android.clients.ClientEditScreen
import com.valbelio.paperbark.android.clients.ClientsScreen
import com.valbelio.paperbark.android.clients.ProgramChartScreen
import com.valbelio.paperbark.android.core.Routes
import com.valbelio.paperbark.android.fields.ChecklistScreen
import com.valbelio.paperbark.android.fields.DiagramScreen
import com.valbelio.paperbark.android.records.IntakeScreen
import com.valbelio.paperbark.android.records.RecordEditorScreen
import com.valbelio.paperbark.android.search.SearchScreen
import com.valbelio.paperbark.android.settings.ChangePasswordScreen
import com.valbelio.paperbark.android.settings.EraseEverythingScreen
import com.valbelio.paperbark.android.settings.FieldEditorScreen
import com.valbelio.paperbark.android.settings.RestoreArchiveScreen
import com.valbelio.paperbark.android.settings.SettingsScreen
import com.valbelio.paperbark.android.settings.SignatureScreen
import com.valbelio.paperbark.android.settings.TemplateEditorScreen
import com.valbelio.paperbark.android.ui.components.Hairline
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont

/** A bottom tab: its navigation route, the label under its icon, and the icon. */
private data class Tab(val route: String, val label: String, val icon: ImageVector)

/**
 * List order fixes the tab indices used by initialTab and selected, so 0 is Clients and 3 is
 * Settings; reordering changes which tab an index opens.
 */
private val tabs = listOf(
    Tab(Routes.CLIENTS, "Clients", Icons.Outlined.People),
    Tab(Routes.SEARCH, "Search", Icons.Outlined.Search),
    Tab(Routes.SNIPPETS, "Snippets", Icons.Outlined.FormatQuote),
    Tab(Routes.SETTINGS, "Settings", Icons.Outlined.Settings),
)

/** Bottom tab shell. Sub-screens push over the full screen. */
@Composable
fun HomeShell(initialTab: Int = 0) {
    val nav = rememberNavController()
    val pb = LocalPb.current
    val backStack by nav.currentBackStackEntryAsState()
    /**
     * Before the first back stack entry exists, the route counts as Clients, so during that first
     * frame the bar shows with Clients highlighted whatever the start tab is.
     */
    val currentRoute = backStack?.destination?.route ?: Routes.CLIENTS
    /**
     * Pushed routes such as "record/{id}" match no tab, so the bar hides while they are open.
     */
    val onTab = tabs.any { it.route == currentRoute }

    /**
     * initialTab is clamped to the list, e.g. 7 becomes 3 and -1 becomes 0; rememberSaveable keeps
     * the value across recreation.
     */
    var selected by rememberSaveable { mutableIntStateOf(initialTab.coerceIn(0, tabs.lastIndex)) }
    fun goTab(r: String) {
        // Only TabBar calls this, and always with a route taken from tabs, so the lookup finds an
        // index.
        selected = tabs.indexOfFirst { it.route == r }
        nav.navigate(r) {
            // Popping inclusively to the graph's start destination clears the whole stack before
            // adding the tab, so Back from a tab leaves the shell instead of stepping through
            // earlier tabs; launchSingleTop stops a second copy when the tab is already on top.
            popUpTo(nav.graph.startDestinationId) { inclusive = true }
            launchSingleTop = true
        }
    }

    Column(Modifier.fillMaxSize().background(pb.sheet)) {
        // weight(1f) gives the NavHost all the height the tab bar does not take.
        Box(Modifier.weight(1f)) {
            NavHost(
                navController = nav,
                startDestination = tabs[selected].route,
                modifier = Modifier.fillMaxSize()
            ) {
                composable(Routes.CLIENTS) { ClientsScreen(nav) }
                composable(Routes.SEARCH) { SearchScreen(nav) }
                composable(Routes.SNIPPETS, content = HomeShellSlots.snippetsScreenLambda)
                composable(Routes.SETTINGS) { SettingsScreen(nav) }
                // ---- pushed screens ----
                composable("client/{id}?offer={offer}",
                    arguments = listOf(navArgument("offer") { defaultValue = "false" })) {
                    // id is a required path segment, and the !! assumes it is present; offer is an
                    // optional query argument that defaults to "false", and only the exact text
                    // "true" turns it on.
                    ClientDetailScreen(nav, it.arguments!!.getString("id")!!,
                        it.arguments!!.getString("offer") == "true")
                }
                composable("client/{id}/edit") { ClientEditScreen(nav, it.arguments!!.getString("id")!!) }
                composable("record/{id}") { RecordEditorScreen(nav, it.arguments!!.getString("id")!!) }
                composable("intake/{id}") { IntakeScreen(nav, it.arguments!!.getString("id")!!) }
                composable("program/{clientId}") { ProgramChartScreen(nav, it.arguments!!.getString("clientId")!!) }
                composable("attachments/{clientId}/{recordId}") {
                    val clientId = it.arguments!!.getString("clientId")!!
                    val rec = it.arguments!!.getString("recordId")!!
                    // A "-" in the record segment stands for no record and becomes null, so the
                    // route always has both segments.
                    AttachmentsScreen(nav, clientId,
                        if (rec == "-") null else rec)
                }
                composable("checklist/{recordId}/{fieldId}") {
                    ChecklistScreen(nav, it.arguments!!.getString("recordId")!!,
                        it.arguments!!.getString("fieldId")!!)
                }
                composable("diagram/{recordId}/{fieldId}") {
                    DiagramScreen(nav, it.arguments!!.getString("recordId")!!,
                        it.arguments!!.getString("fieldId")!!)
                }
                composable("template/{id}/{version}") {
                    // version arrives as text and is parsed with toInt, which throws
                    // NumberFormatException on non-numeric input; the s and f arguments below are
                    // parsed the same way.
                    TemplateEditorScreen(nav, it.arguments!!.getString("id")!!,
                        it.arguments!!.getString("version")!!.toInt())
                }
                composable("templateField/{s}/{f}") {
                    FieldEditorScreen(nav, it.arguments!!.getString("s")!!.toInt(),
                        it.arguments!!.getString("f")!!.toInt())
                }
                composable(Routes.SIGNATURE) { SignatureScreen(nav) }
                composable(Routes.CHANGE_PASSWORD) { ChangePasswordScreen(nav) }
                composable(Routes.ERASE_EVERYTHING) { EraseEverythingScreen(nav) }
                composable(Routes.RESTORE_ARCHIVE) { RestoreArchiveScreen(nav) }
            }
        }
        if (onTab) {
            // Tab taps go through goTab, so the stored index and the back stack change together.
            TabBar(currentRoute, onSelect = { r -> goTab(r) })
        }
    }
}

/**
 * Draws one equal-width cell per tab. The cell whose route equals current is tinted leaf and the
 * others inkMuted, and a tap passes that cell's route to onSelect.
 */
@Composable
private fun TabBar(current: String, onSelect: (String) -> Unit) {
    val pb = LocalPb.current
    Column(Modifier.fillMaxWidth().background(pb.paper)) {
        Hairline()
        Row(Modifier.fillMaxWidth().height(56.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top) {
            tabs.forEach { tab ->
                val sel = tab.route == current
                val tint = if (sel) pb.leaf else pb.inkMuted
                // Each cell fills its share of the 56dp row, so the whole cell is tappable, not
                // just the icon.
                Column(
                    Modifier.weight(1f).fillMaxSize()
                        // no ripple on tab taps
                        .clickable(remember { MutableInteractionSource() }, null) { onSelect(tab.route) },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(tab.icon, tab.label, Modifier.size(24.dp), tint = tint)
                    Text(tab.label, style = PbFont.label, color = tint,
                        modifier = Modifier.padding(top = 2.dp))
                }
            }
        }
        // This empty box is padded by the navigation bar inset. It extends the paper background
        // beneath the system navigation bar and keeps the tab row above it.
        Box(Modifier.navigationBarsPadding())
    }
}
