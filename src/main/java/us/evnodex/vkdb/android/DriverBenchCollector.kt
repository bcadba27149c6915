/*
 * Runs one collect-and-benchmark pass for the selected driver, storing the two JSON results from
 * runCollectAndBench in shared Compose state and reporting progress through status and logs.
 */
package us.evnodex.vkdb.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun runDriverBench(
    logs: SnapshotStateList<String>,
    bridge: VkPeakNcnn,
    running: MutableState<Boolean>,
    status: MutableState<String>,
    selectedDriver: MutableState<Int>,
    dumpJson: MutableState<String>,
    vkpeakJson: MutableState<String>,
    testMode: MutableState<Boolean>,
    log: suspend (String) -> Unit,
) {
    running.value = true
    status.value = "采集中…"
    logs.clear()
    // selectedDriver.value must be a valid DRIVERS index, because this lookup runs before the try
    // block.
    log("驱动:" + DRIVERS[selectedDriver.value].first)
    try {
        val (dump, vk) =
            runCollectAndBench(bridge, log)
        dumpJson.value = dump
        vkpeakJson.value = vk
        status.value =
            if (testMode.value) "✓ 完成(测试模式,未上传)" else "✓ 采集完成,可上传"
    } catch (e: Exception) {
        // Only the logs and the status show the failure; dumpJson and vkpeakJson keep whatever
        // they held before.
        log("✗ 采集异常:" + e.message)
        status.value = "✗ 采集失败"
    } finally {
        // Runs after both success and failure, so running is cleared whenever the pass ends.
        running.value = false
    }
}
