package us.evnodex.vkdb.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: launches MainActivity under Robolectric, its host here, with the stand-in
 * native library, then does the steps of -Dvkdb.actions (separated by '|'): "switch" flips the mode
 * switch, "code=NNNNNNNN" types the submit code, any other step clicks the last node with that text.
 * It prints the texts on the screen after each step and saves the screen to target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        printScreen("start")
        // An absent or empty property splits to a single blank step, which the filter drops, so
        // only the starting screen is printed. Blank steps from "a||b" are skipped the same way.
        for (step in System.getProperty("vkdb.actions", "").split('|').filter { it.isNotBlank() }) {
            when {
                step == "switch" -> rule.onNode(isToggleable()).performClick()
                // The field is matched by its label and by accepting text, so a plain text node
                // with that label is never typed into. substring(5) drops "code=".
                step.startsWith("code=") -> rule.onNode(hasSetTextAction() and hasText("提交码")).performTextInput(step.substring(5))
                else -> rule.onAllNodesWithText(step).onLast().performClick()
            }
            // A collection or submission runs in the background while the progress circle shows.
            val busy = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
            // The step fails if some node still has a progress range after 120 s.
            rule.waitUntil(120_000) { rule.onAllNodes(busy).fetchSemanticsNodes().isEmpty() }
            printScreen(step)
        }
        val view = rule.activity.window.decorView
        // The screenshot is drawn in native graphics mode and sized to the whole decor view.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, so a missing target directory makes this
        // throw. PNG is lossless, so the quality of 100 does not change the output.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun printScreen(step: String) {
        println("== $step")
        // This matcher accepts every node of the merged tree.
        for (node in rule.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()) {
            val c = node.config
            val texts = c.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(c.getOrNull(SemanticsProperties.EditableText))
            val state = c.getOrNull(SemanticsProperties.ToggleableState)?.let { "[$it]" }
            val disabled = if (SemanticsProperties.Disabled in c) " (disabled)" else ""
            // An example line is "  [On] · text (disabled)". A node with no text and no toggle
            // state prints nothing.
            if (texts.isNotEmpty() || state != null) println("  " + listOfNotNull(state, *texts.toTypedArray()).joinToString(" · ") + disabled)
        }
    }
}
