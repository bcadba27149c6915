/*
 * Drives MainActivity through its Compose semantics tree and checks what the screen and its log
 * show after collecting, switching the Vulkan driver and submitting. The helpers share one
 * pattern: act on a node found by its text, then poll with waitFor until a given log line appears.
 * collect clicks 采集 and waits for the vkpeak completion line, so any test that checks results or
 * submits calls it first. Submission tests set the vkdb.server system property to a MockWebServer
 * address and clear it in finally, so later tests do not see it.
 */
package us.evnodex.vkdb.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** The native driver choice outlives an activity here, as a phone's process does not. */
    @Before
    fun systemDriver() = VkPeakNcnn().ResetVulkan(0)

    @Test
    fun screenStarts() {
        rule.onNodeWithText("vkdb").assertExists()
        rule.onNodeWithText("测试模式(本地检测,不上传任何数据)").assertExists()
        rule.onNodeWithText("系统驱动").assertExists()
    }

    @Test
    fun collectLogsDumpAndEveryScenario() {
        collect()
        assertTrue(logLine("] 驱动:").endsWith("驱动:系统驱动"))
        assertTrue(logLine("✓ dump 完成").endsWith("✓ dump 完成:vkdb stand-in GPU,4 个扩展"))
        // The pattern requires the padded scenario name, a number with exactly two decimals and
        // the unit, so a timing without two decimals fails the test.
        assertTrue(logLine("fp32-scalar").matches(Regex(".*  fp32-scalar   \\d+\\.\\d\\d GFLOPS")))
        assertTrue(logLine("copy-d2d").matches(Regex(".*  copy-d2d      \\d+\\.\\d\\d GBPS")))
        // An unsupported scenario prints the dash with 不支持/跳过 where the number would be.
        assertTrue(logLine("fp16-matrix").endsWith("  fp16-matrix   — (不支持/跳过)"))
        rule.onNodeWithText("采集完成(测试模式,仅本地查看)").assertExists()
    }

    @Test
    fun driverSwitchesBothWays() {
        pickDriver("Turnip (Mesa)")
        waitFor("✓ 当前设备:Turnip Adreno (stand-in)")
        // This call is made only for its check: scrolling to the line or fetching its node fails
        // the test if no log line holds this text.
        logLine("切换驱动:Turnip (Mesa)…")
        collect()
        assertTrue(logLine("] 驱动:").endsWith("驱动:Turnip (Mesa)"))
        assertTrue(logLine("✓ dump 完成").endsWith("✓ dump 完成:Turnip Adreno (stand-in),4 个扩展"))
        pickDriver("系统驱动")
        waitFor("✓ 当前设备:vkdb stand-in GPU")
        // Picking the driver already selected switches nothing.
        pickDriver("系统驱动")
        rule.waitForIdle()
        // The only line matching is the one from the earlier switch back to 系统驱动, so a count of 2
        // would mean the repeated pick logged a switch.
        assertEquals(1, rule.onAllNodes(hasText("切换驱动:系统驱动", substring = true)).fetchSemanticsNodes().size)
    }

    @Test
    fun submitUploadsTheCollection() {
        val server = MockWebServer()
        // duplicate true and reportId 7 must both appear in the success line, as "报告 #7" and the
        // 重复提交 suffix.
        server.enqueue(MockResponse().setBody("""{"ok": true, "reportId": 7, "status": "stored", "duplicate": true}"""))
        server.start()
        // server.url("") ends with '/', which is trimmed so the result is a bare base address.
        System.setProperty("vkdb.server", server.url("").toString().trimEnd('/'))
        try {
            // The toggle starts in test mode, and submitting is disabled there, so this click
            // turns test mode off.
            rule.onNode(isToggleable()).performClick()
            collect()
            codeField().performTextInput("12345678")
            rule.onNodeWithText("提交").performClick()
            waitFor("✓ 提交成功:报告 #7 · stored(重复提交)")
            // The dump and vkpeak fields arrive as JSON text inside the JSON body, so each is
            // parsed again.
            val sent = JSONObject(server.takeRequest().body.readUtf8())
            assertEquals("12345678", sent.getString("code"))
            assertEquals("vkdb stand-in GPU", JSONObject(sent.getString("dump")).getString("deviceName"))
            assertEquals(23, JSONObject(sent.getString("vkpeak")).getJSONArray("results").length())
            assertEquals("android", sent.getString("platform"))
        } finally {
            System.clearProperty("vkdb.server")
            server.shutdown()
        }
    }

    @Test
    fun codeFieldAndSubmitButtonRules() {
        rule.onNode(isToggleable()).performClick()
        // Each input is appended to what the field already holds. "1234a" is refused whole for the
        // letter. "56789" is refused because 1234 plus five digits makes nine. "5678" brings the
        // field to exactly eight digits.
        for ((typed, kept) in listOf("1234a" to "", "1234" to "1234", "56789" to "1234", "5678" to "12345678")) {
            codeField().performTextInput(typed)
            assertEquals(kept, codeField().fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        }
        rule.onNodeWithText("提交").assertIsNotEnabled() // nothing collected yet
        collect()
        rule.onNodeWithText("提交").assertIsEnabled()
        // Seven digits disables submit. The eight-digit replacement that follows makes only the
        // test-mode toggle the reason for the final disabled state.
        codeField().performTextReplacement("1234567")
        rule.onNodeWithText("提交").assertIsNotEnabled()
        codeField().performTextReplacement("12345678")
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("提交").assertIsNotEnabled() // test mode
    }

    private fun codeField() = rule.onNode(hasSetTextAction() and hasText("提交码"))

    private fun collect() {
        rule.onNodeWithText("采集").performClick()
        waitFor("✓ vkpeak 性能测试完成")
    }

    private fun pickDriver(name: String) {
        rule.onNode(hasText("Vulkan 驱动")).performClick()
        // The chosen name can also show on the closed menu field, so the last matching node is
        // clicked.
        rule.onAllNodesWithText(name).onLast().performClick()
    }

    /**
     * Polls for up to 30 seconds and fails the test on timeout. Any node whose text contains the
     * given text counts.
     */
    private fun waitFor(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Scrolls the log to the line holding [part] (only visible lines are composed) and returns it. */
    private fun logLine(part: String): String {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(part, substring = true))
        return rule.onNode(hasText(part, substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString()
    }
}
