package us.evnodex.vkdb.android

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CollectTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun screenStarts() {
        rule.onNodeWithText("vkdb").assertExists()
        rule.onNodeWithText("测试模式(本地检测,不上传任何数据)").assertExists()
        rule.onNodeWithText("系统驱动").assertExists()
    }

    @Test
    fun collectLogsDumpAndEveryScenario() {
        rule.onNodeWithText("采集").performClick()
        rule.waitUntil(30_000) { hasNode("✓ vkpeak 性能测试完成") }
        assertTrue(logLine("✓ dump 完成").endsWith("✓ dump 完成:vkdb stand-in GPU,4 个扩展"))
        assertTrue(logLine("fp32-scalar").matches(Regex(".*  fp32-scalar   \\d+\\.\\d\\d GFLOPS")))
        assertTrue(logLine("copy-d2d").matches(Regex(".*  copy-d2d      \\d+\\.\\d\\d GBPS")))
        assertTrue(logLine("fp16-matrix").endsWith("  fp16-matrix   — (不支持/跳过)"))
        rule.onNodeWithText("采集完成(测试模式,仅本地查看)").assertExists()
    }

    private fun hasNode(text: String) =
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Scrolls the log to the line holding [part] (only visible lines are composed) and returns it. */
    private fun logLine(part: String): String {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(part, substring = true))
        return rule.onNode(hasText(part, substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString()
    }
}
