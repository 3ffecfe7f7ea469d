/*
 * Opens the app on an empty book on a phone-sized screen and checks that the inventory tab and its
 * hint are visible before the screen is recorded.
 */
package store.tastyplay.rentaldesk

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the app as a user opens it: prints the first screen's texts and saves target/screenshot.png. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Native graphics lets the decor view draw real pixels into the bitmap below.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    @Test fun startsOnAnEmptyInventory() {
        rule.onNodeWithText("Инвентарь").assertIsDisplayed()
        rule.onNodeWithText("Каждая карточка — один физический инструмент", substring = true).assertIsDisplayed()
        // Walks each root's semantics tree depth first, taking a node's own texts before its
        // children's.
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun texts(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
            texts(root).forEach { println("screen: $it") }
        }
        val view = rule.activity.window.decorView
        // The bitmap matches the decor view's pixel size, 720 by 1480 at xhdpi for this 360 by 740
        // dp screen.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // PNG is lossless, so the quality argument of 100 does not change the output.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
