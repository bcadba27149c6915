/*
 * Posts a report as JSON to the server's /api/submit endpoint and turns the reply into a Result.
 * submit builds the payload, runs the call on the class's OkHttp client and blocks the calling
 * thread until it finishes. Success, server errors and thrown exceptions all come back as Result
 * values, so submit itself does not throw.
 */
package us.evnodex.vkdb.android

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class VkdbClient {

    /**
     * A connect taking over 10 s, or a read over 60 s, throws and ends in the network-error
     * branch.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * httpCode stays 0 when no response arrived.
     */
    data class Result(
        val ok: Boolean,
        val reportId: Int? = null,
        val status: String? = null,
        val duplicate: Boolean = false,
        val error: String? = null,
        val httpCode: Int = 0,
    )

    fun submit(
        code: String,
        dump: String,
        vkpeak: String?,
        label: String?,
        deviceModel: String,
        platform: String = "android",
    ): Result {
        val payload = JSONObject().apply {
            put("code", code)
            put("dump", dump)
            // A null vkpeak or label is left out of the payload instead of being sent as JSON
            // null.
            if (vkpeak != null) put("vkpeak", vkpeak)
            if (label != null) put("label", label)
            put("device_model", deviceModel)
            put("platform", platform)
        }.toString()

        val req = Request.Builder()
            // -Dvkdb.server points the client at another server, such as the stand-in of stubs/.
            .url(System.getProperty("vkdb.server", "https://vkdb.example") + "/api/submit")
            .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        return try {
            // use closes the response after the block, so the body must be read inside it.
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string() ?: ""
                // A non-JSON response body is treated as no JSON at all
                val json = try {
                    JSONObject(body)
                } catch (e: Exception) {
                    null
                }
                // Both a 2xx code and ok=true are needed; a 200 whose JSON lacks ok counts as a
                // failure.
                if (resp.code in 200..299 && json?.optBoolean("ok") == true) {
                    // A missing reportId defaults to -1, and takeIf turns any negative value into
                    // null.
                    Result(
                        ok = true,
                        reportId = json.optInt("reportId", -1).takeIf { it >= 0 },
                        status = json.optString("status"),
                        duplicate = json.optBoolean("duplicate", false),
                        httpCode = resp.code,
                    )
                } else {
                    // A non-empty server error wins; otherwise, for example, a 502 without JSON
                    // yields "HTTP 502: " plus the raw body.
                    val err = json?.optString("error")?.takeIf { it.isNotEmpty() }
                        ?: "HTTP ${resp.code}: $body"
                    Result(ok = false, error = err, httpCode = resp.code)
                }
            }
        } catch (e: Exception) {
            // Timeouts and I/O failures land here, with httpCode left at 0.
            Result(ok = false, error = "网络错误: ${e.message}")
        }
    }
}
