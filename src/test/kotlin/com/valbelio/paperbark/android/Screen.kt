package com.valbelio.paperbark.android

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.view.accessibility.AccessibilityManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.RuntimeEnvironment
import com.valbelio.paperbark.stubs.AccountServer
import com.valbelio.paperbark.stubs.AndroidKeyStoreProvider
import com.valbelio.paperbark.stubs.DiagnosticsServer
import com.valbelio.paperbark.stubs.PolicyServer
import com.valbelio.paperbark.stubs.RelayServer
import java.io.File
import java.net.HttpURLConnection
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSurfaceView

/**
 * Starts MainActivity as Android would (with the update-policy stand-in on this machine) and drives its
 * Compose UI through the semantics tree and real touch events.
 */
class Screen private constructor(val activity: Activity) {
    companion object {
        private val policy by lazy { PolicyServer(File("../stubs/app-versions.json").readText()) }
        private const val RELAY_KEY = "host-run"
        private val relay by lazy { RelayServer(RELAY_KEY) }
        private val diagnostics by lazy { DiagnosticsServer() }
        val account by lazy { AccountServer() }

        /** Starts the stand-in servers, points the app's settings at them and installs the Keystore stand-in; call from @BeforeClass. */
        fun hostSettings() {
            AndroidKeyStoreProvider.install()
            System.setProperty("paperbark.update_policy_url", policy.url)
            System.setProperty("paperbark.relay_base_url", relay.url)
            System.setProperty("paperbark.relay_app_key", RELAY_KEY)
            System.setProperty("paperbark.diagnostics_url", diagnostics.url)
            System.setProperty("paperbark.account_base_url", account.url)
            System.setProperty("paperbark.demo_allowed", "true")
            // Android's HttpURLConnection sends PATCH (AccountDocuments writes with it); the JVM's takes only the methods
            // in its list, so the host puts PATCH in place of TRACE, which the app never sends (app/pom.xml opens java.net).
            @Suppress("UNCHECKED_CAST")
            val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>
            if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
        }

        fun launch(extras: Map<String, String> = emptyMap()): Screen {
            val app = RuntimeEnvironment.getApplication()
            // Accessibility on, as for a screen reader: Compose then keeps its semantics tree current.
            val accessibility = app.getSystemService(AccessibilityManager::class.java)
            shadowOf(accessibility).setEnabled(true)
            shadowOf(accessibility).setTouchExplorationEnabled(true)
            // Android creates the manifest's content providers (FirebaseInitProvider among them) as the process
            // starts; Robolectric leaves that to the host.
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
                Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
            }
            // The 3D body view asks for a frame on every frame; vsync waits for the clock (16 ms frames), so the looper idles.
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            val intent = Intent(app, MainActivity::class.java)
            extras.forEach { (key, value) -> intent.putExtra(key, value) }
            return Screen(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get())
        }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private val forced = mutableSetOf<ViewRootForTest>()

    // Every window on screen, the topmost first: any sheet, dialog or popup, then the activity's.
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.reversed()

    fun nodes(): List<SemanticsNode> = windows().flatMap(::composeRoots).flatMap { root ->
        if (forced.add(root)) root.forceAccessibilityForTesting(true)
        root.measureAndLayoutForTest()
        root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    fun texts(): List<String> = nodes().flatMap(::shown)

    private fun shown(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    private val sized = mutableSetOf<SurfaceView>()

    // Android reports a laid-out SurfaceView's size to its holder's callbacks; Robolectric leaves that to the host
    // (it has no surface to hand over, so only the size is reported).
    private fun sizeSurfaces(view: View) {
        if (view is SurfaceView && view.width > 0 && sized.add(view)) {
            Shadow.extract<ShadowSurfaceView>(view).fakeSurfaceHolder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.width, view.height)
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { sizeSurfaces(view.getChildAt(it)) }
    }

    /** Lets the main looper and the app's background work run until [done] holds, or fails after [seconds]. */
    fun waitFor(seconds: Long = 20, done: () -> Boolean): Screen {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Screen did not settle; it shows ${texts()}" }
            windows().forEach(::sizeSurfaces)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        return this
    }

    fun waitForText(text: String) = waitFor { texts().any { text in it } }

    private fun labels(node: SemanticsNode) = shown(node) + node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    // A node labelled exactly [text] first (an "Add" icon before "Add a photo…"), else the first that contains it.
    private fun node(text: String) = nodes().let { all ->
        all.firstOrNull { text in labels(it) } ?: all.first { node -> labels(node).any { text in it } }
    }

    /** Waits until the texts on screen have stayed the same for a second of the looper's time, as once a screen change has finished. */
    private fun settled(): Screen {
        var shown = texts()
        var still = 0
        return waitFor { texts().let { if (it == shown) still++ else { shown = it; still = 0 } }; still >= 10 }
    }

    /** Taps the middle of the node that shows or is described by [text], once the screen has settled, with a real DOWN/UP pair. */
    fun tap(text: String): Screen = settled().tap(node(text))

    /** Presses the system back button, once the screen has settled. */
    fun back(): Screen = settled().also { activity.onBackPressed() }

    /** Taps the [index]th switch or checkbox on screen. */
    fun toggle(index: Int = 0): Screen = tap(nodes().filter { SemanticsProperties.ToggleableState in it.config }[index])

    private fun tap(node: SemanticsNode): Screen = node.boundsInWindow.center.let { press(it.x, it.y) }

    /** Taps point ([x], [y]) of the window, once the screen has settled, with a real DOWN/UP pair. */
    fun tapAt(x: Float, y: Float): Screen = settled().press(x, y)

    // Touches go to the topmost window, as a modal sheet or dialog takes them.
    private fun press(x: Float, y: Float): Screen {
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time, action, x, y, 0)
            windows().first().dispatchTouchEvent(event)
            event.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        return this
    }

    /** Types into the [index]th text field on screen. */
    fun type(index: Int, value: String): Screen {
        val field = nodes().filter { SemanticsActions.SetText in it.config }[index]
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        return this
    }

    /** Types [text] into the [index]th text field at its cursor, one key at a time, as a keyboard does. */
    fun keys(index: Int, text: String): Screen {
        for (key in text) {
            val field = nodes().filter { SemanticsActions.InsertTextAtCursor in it.config }[index]
            field.config[SemanticsActions.InsertTextAtCursor].action?.invoke(AnnotatedString(key.toString()))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        return this
    }

    /** The activity's window as drawn (real pixels under @GraphicsMode(NATIVE)). */
    fun bitmap(): Bitmap {
        val view = activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    fun screenshot(file: File) {
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
