/*
 * Visits the Loads, My quotes and Jobs tabs in turn, opening the first Details on Jobs, and waits
 * each time for Compose to settle. It then prints every Text in the semantics tree and writes the
 * window's pixels to a PNG named after the tab. Native graphics mode makes Robolectric render real
 * pixels for PixelCopy.
 */
package com.evneno.carrier

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import bridge.BridgeServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start, not a test: Robolectric hosts MainActivity against the bridge stand-in,
 * seeded from stubs/bridge/seed.json; each screen's texts are printed and its picture written to
 * target/start/<screen>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    /**
     * The rule is empty because ActivityScenario owns the activity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val bridge = BridgeServer(seed = File("stubs/bridge/seed.json"))
        // Set before launch so the activity's repository talks to this server.
        System.setProperty("carrier.bridgeUrl", bridge.baseUrl)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Almaty - Urumqi").fetchSemanticsNodes().isNotEmpty() }
            for (screen in listOf("Loads", "My quotes", "Jobs")) {
                compose.onNodeWithText(screen).performClick()
                if (screen == "Jobs") compose.onAllNodesWithText("Details")[0].performClick()
                compose.waitForIdle()
                println("== $screen ==")
                // The unmerged tree keeps each Text node separate instead of folding children into
                // their parent.
                texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
                // "My quotes" becomes my-quotes.png.
                scenario.onActivity { save(pixelCopy(it), "target/start/${screen.replace(' ', '-').lowercase()}.png") }
            }
        }
        bridge.stop()
    }

    /**
     * Depth-first, with each parent before its children. A node with several text parts yields one
     * line joined by spaces.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")) + node.children.flatMap { texts(it) }

    private fun pixelCopy(activity: Activity): Bitmap {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The completion callback is empty. Idling the main looper, the handler the request is
        // given, runs whatever the request posted there before the bitmap is returned.
        PixelCopy.request(activity.window, bitmap, { }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        return bitmap
    }

    private fun save(bitmap: Bitmap, path: String) {
        // Creates the target/start folders on first use.
        val file = File(path).apply { parentFile!!.mkdirs() }
        // PNG is lossless, so the quality 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: ${file.absolutePath}")
    }
}
