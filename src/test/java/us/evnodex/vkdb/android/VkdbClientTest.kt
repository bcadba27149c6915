/*
 * Tests VkdbClient.submit against a MockWebServer whose base address is put into the vkdb.server
 * property. Each submit call takes the next queued answer in order. tearDown clears the property
 * and stops the server after every test.
 */
package us.evnodex.vkdb.android

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VkdbClientTest {
    private val server = MockWebServer()

    /**
     * Makes one submit per queued answer, in order, so the returned results line up with the
     * answers. Every call uses the same fixed arguments.
     */
    private fun submit(vararg answers: MockResponse): List<VkdbClient.Result> {
        answers.forEach(server::enqueue)
        System.setProperty("vkdb.server", server.url("").toString().trimEnd('/'))
        return answers.map { VkdbClient().submit("12345678", "{}", null, null, "model") }
    }

    @After
    fun tearDown() {
        System.clearProperty("vkdb.server")
        server.shutdown()
    }

    @Test
    fun successNeedsA2xxAndOkTrue() {
        val (first, noId, notJson, okFalse) = submit(
            MockResponse().setBody("""{"ok": true, "reportId": 3, "status": "stored", "duplicate": true}"""),
            MockResponse().setResponseCode(201).setBody("""{"ok": true}"""),
            MockResponse().setBody("<html>"),
            MockResponse().setBody("""{"ok": false, "error": "bad code"}"""),
        )
        // A 2xx answer with ok true counts as success even without reportId, as the 201 case
        // shows. A non-JSON body or ok false fails with httpCode kept, and the error is either the
        // server's error text or "HTTP code: body".
        assertEquals(VkdbClient.Result(true, 3, "stored", true, null, 200), first)
        assertTrue(noId.ok)
        assertEquals(null, noId.reportId)
        assertFalse(noId.duplicate)
        assertEquals(VkdbClient.Result(false, error = "HTTP 200: <html>", httpCode = 200), notJson)
        assertEquals(VkdbClient.Result(false, error = "bad code", httpCode = 200), okFalse)
    }

    @Test
    fun failuresReportTheirCause() {
        val (blankError) = submit(MockResponse().setResponseCode(400).setBody("""{"ok": false, "error": ""}"""))
        // An empty error string falls back to the "HTTP code: body" form.
        assertEquals("""HTTP 400: {"ok": false, "error": ""}""", blankError.error)
        val url = server.url("").toString().trimEnd('/')
        // Stopping the server before the call makes the connection fail, which gives httpCode 0
        // and an error that starts with 网络错误.
        server.shutdown()
        System.setProperty("vkdb.server", url)
        val refused = VkdbClient().submit("12345678", "{}", null, null, "model")
        assertFalse(refused.ok)
        assertEquals(0, refused.httpCode)
        assertTrue(refused.error!!.startsWith("网络错误"))
    }
}
