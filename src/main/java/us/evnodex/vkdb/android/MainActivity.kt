/*
 * Collects a Vulkan capability dump and runs a fixed list of vkpeak benchmark scenarios through
 * the VkPeakNcnn bridge, then can upload both results with VkdbClient. Button clicks in AppScreen
 * start coroutines on a remembered scope. Native work moves to Dispatchers.Default in
 * runCollectAndBench and switchDriver, and the upload runs on Dispatchers.IO. Every log line is
 * posted back to the main thread through the local log function. Screen state such as running,
 * status, dumpJson, vkpeakJson and selectedDriver lives in remembered Compose state, and running
 * disables the controls that start or change work. A collect must succeed before submit can be
 * enabled, because canUpload requires a non-null dumpJson.
 */
package us.evnodex.vkdb.android

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// vkpeak 测试项:非拷贝项按 storage/arith/packing 运行,拷贝项按 from/to 运行
private val SCENARIOS = listOf(
    Scenario("fp32-scalar", "GFLOPS", 0, 0, 1),
    Scenario("fp32-vec4", "GFLOPS", 0, 0, 4),
    Scenario("fp16-scalar", "GFLOPS", 0, 1, 1),
    Scenario("fp16-vec4", "GFLOPS", 0, 1, 4),
    Scenario("fp16-matrix", "GFLOPS", 1, 1, 256),
    Scenario("fp64-scalar", "GFLOPS", 2, 2, 1),
    Scenario("fp64-vec4", "GFLOPS", 2, 2, 4),
    Scenario("int32-scalar", "GIOPS", 3, 3, 1),
    Scenario("int32-vec4", "GIOPS", 3, 3, 4),
    Scenario("int16-scalar", "GIOPS", 3, 4, 1),
    Scenario("int16-vec4", "GIOPS", 3, 4, 4),
    Scenario("int64-scalar", "GIOPS", 5, 5, 1),
    Scenario("int64-vec4", "GIOPS", 5, 5, 4),
    Scenario("int8-dotprod", "GIOPS", 3, 6, 4),
    Scenario("int8-matrix", "GIOPS", 3, 6, 256),
    Scenario("bf16-dotprod", "GFLOPS", 0, 7, 4),
    Scenario("bf16-matrix", "GFLOPS", 0, 7, 256),
    Scenario("fp8-matrix", "GFLOPS", 0, 8, 256),
    Scenario("bf8-matrix", "GFLOPS", 0, 9, 256),
    Scenario("copy-h2h", "GBPS", copy = true, from = 0, to = 0),
    Scenario("copy-h2d", "GBPS", copy = true, from = 0, to = 1),
    Scenario("copy-d2h", "GBPS", copy = true, from = 1, to = 0),
    Scenario("copy-d2d", "GBPS", copy = true, from = 1, to = 1),
)

// 可选驱动:显示名 → ICD 类型 (0=系统驱动 / 1=Turnip)
internal val DRIVERS = listOf("系统驱动" to 0, "Turnip (Mesa)" to 1)

/**
 * One VkPeakNcnn bridge is created in each onCreate call and passed down to the whole Compose
 * tree. Edge-to-edge drawing lets content reach under the system bars, so AppScreen applies the
 * Scaffold padding.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val bridge = VkPeakNcnn()
        setContent {
            VkdbTheme {
                AppScreen(bridge)
            }
        }
    }
}

/**
 * On Android 12 (API S) and later, the colors come from the platform's dynamic light or dark
 * scheme. Earlier versions fall back to the default Material schemes. In both cases dark or light
 * follows the system setting.
 */
@Composable
private fun VkdbTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val ctx = LocalContext.current
    val colors = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (dark) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
    } else {
        if (dark) darkColorScheme() else lightColorScheme()
    }
    MaterialTheme(colorScheme = colors, content = content)
}

/**
 * 切换 Vulkan ICD 驱动 (0=系统默认 / 1=Turnip),在后台线程执行并校验切换后设备是否可用。
 * Turnip 不可用时回退到系统驱动。
 */
private suspend fun switchDriver(bridge: VkPeakNcnn, type: Int, log: suspend (String) -> Unit): Boolean =
    withContext(Dispatchers.Default) {
        // Any type other than 1 is labeled as the system driver, which matches the entries in
        // DRIVERS.
        val label = if (type == 1) "Turnip (Mesa)" else "系统驱动"
        log("切换驱动:$label…")
        bridge.ResetVulkan(type)
        // The device string is read only after ResetVulkan, so the check reflects the state after
        // the switch.
        val dev = bridge.GetVkDevice()!!
        // 空串或以 "No vulkan" 开头都视为不可用
        val ok = dev.isNotBlank() && !dev.startsWith("No vulkan")
        if (ok) {
            log("✓ 当前设备:$dev")
        } else {
            log("✗ $label 不可用" + if (type == 1) "(缺 libvulkan_freedreno.so),回退系统驱动" else "")
            // Only a failed Turnip switch resets to type 0. A failed system driver just returns
            // false. The caller then sets selectedDriver back to 0, so the dropdown shows the
            // system driver again.
            if (type == 1) bridge.ResetVulkan(0)
        }
        ok
    }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppScreen(bridge: VkPeakNcnn) {
    // This scope is tied to the composition. Collect, submit and driver-switch coroutines are
    // cancelled if AppScreen leaves the composition.
    val scope = rememberCoroutineScope()

    // A snapshot state list, so each added line recomposes the log list and changes the key of the
    // scroll effect below.
    val logs = remember { mutableStateListOf<String>() }
    val client = remember { VkdbClient() }

    val listState = rememberLazyListState()
    var testMode by remember { mutableStateOf(true) }     // 默认测试模式
    // Holds at most 8 digits, because the input filter on the text field rejects any other edit.
    var code by remember { mutableStateOf("") }
    // Acts as a single busy flag. It disables both buttons, the mode switch, the driver menu and
    // the code field.
    var running by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    // 采集结果,供提交使用
    var dumpJson by remember { mutableStateOf<String?>(null) }
    var vkpeakJson by remember { mutableStateOf<String?>(null) }
    // 当前选中的 ICD: 0=系统驱动(默认) / 1=Turnip。下拉切换后立刻调 ResetVulkan 生效。
    var selectedDriver by remember { mutableStateOf(0) }
    var driverMenuExpanded by remember { mutableStateOf(false) }
    // Turnip 是否可用;只在首次组合时查询一次,出错视为不可用
    val turnipSupported = remember { runCatching { bridge.IsVulkanSupported(1) }.getOrDefault(false) }
    // The formatter is used only inside log, which always runs on the main dispatcher.
    val timeFmt = remember { SimpleDateFormat("HH:mm:ss", Locale.US) }

    // 日志在主线程追加,带时间戳
    suspend fun log(line: String) = withContext(Dispatchers.Main) {
        logs.add("[${timeFmt.format(Date())}] $line")
    }

    // Keyed on the list size, so the effect restarts after each new line, cancels any running
    // scroll animation and scrolls to the last index. For example, with 5 lines it scrolls to
    // index 4.
    LaunchedEffect(logs.size) {
        if (logs.isNotEmpty()) listState.animateScrollToItem(logs.size - 1)
    }

    // 提交按钮:非运行中、非测试模式、已有采集结果且提交码为 8 位数字时可用
    val canUpload = !running && !testMode && dumpJson != null && code.matches(Regex("\\d{8}"))

    Scaffold(
        topBar = { TopAppBar(title = { Text("vkdb") }) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Vulkan 能力数据库", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Switch(
                            checked = testMode,
                            // 运行中不允许切换模式
                            onCheckedChange = { if (!running) testMode = it },
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(if (testMode) "测试模式(本地检测,不上传任何数据)" else "实际模式(将自动上传数据)")
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // 驱动选择下拉 — 切换不重新打开 APP 即可在 系统驱动 ↔ Turnip 之间互换
            ExposedDropdownMenuBox(
                expanded = driverMenuExpanded,
                onExpandedChange = { if (!running) driverMenuExpanded = it },
            ) {
                // The field is read-only and only shows the current choice. The menu is the only
                // way to change it, and menuAnchor positions the menu under the field.
                OutlinedTextField(
                    value = if (selectedDriver == 1) "Turnip (Mesa)" else "系统驱动",
                    onValueChange = {},
                    readOnly = true,
                    enabled = !running,
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(driverMenuExpanded) },
                    label = { Text("Vulkan 驱动") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .menuAnchor(),
                )
                ExposedDropdownMenu(
                    expanded = driverMenuExpanded,
                    onDismissRequest = { driverMenuExpanded = false },
                ) {
                    // Turnip is shown but disabled when the one-time support check returned false.
                    // The system driver entry is always enabled.
                    DRIVERS.forEach { (label, type) ->
                        val isTurnip = type == 1
                        val unavailable = isTurnip && !turnipSupported
                        // Closing the menu comes first. Choosing the driver that is already
                        // selected does nothing. Otherwise the new type is shown at once and is
                        // reverted to 0 only if switchDriver reports failure.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    if (unavailable) "$label(未打包)" else label,
                                    color = if (unavailable) MaterialTheme.colorScheme.error
                                            else MaterialTheme.colorScheme.onSurface,
                                )
                            },
                            enabled = !unavailable,
                            onClick = {
                                driverMenuExpanded = false
                                if (type == selectedDriver) return@DropdownMenuItem
                                selectedDriver = type
                                // 切换与校验在后台线程执行,避免阻塞 UI
                                scope.launch { if (!switchDriver(bridge, type) { log(it) }) selectedDriver = 0 }
                            },
                        )
                    }
                }
            }

            // 实际模式独占:提交码输入框
            if (!testMode) {
                Spacer(Modifier.height(12.dp))
                // An edit is accepted only if the whole new value is digits and at most 8
                // characters. For example, pasting "123-4567" is ignored and the previous value
                // stays.
                OutlinedTextField(
                    value = code,
                    onValueChange = { v -> if (v.length <= 8 && v.all { it.isDigit() }) code = v },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !running,
                    label = { Text("提交码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }

            Spacer(Modifier.height(16.dp))
            // 两按钮等宽:weight(1f) + spacedBy(8.dp)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Old results are cleared before collecting, so a failed run leaves nothing to
                // submit. runCatching turns any exception from the bridge, including a null result
                // hitting a non-null assertion, into a logged failure and a status message.
                Button(
                    onClick = {
                        scope.launch {
                            running = true
                            dumpJson = null
                            vkpeakJson = null
                            log("驱动:" + if (selectedDriver == 1) "Turnip (Mesa)" else "系统驱动")
                            runCatching { runCollectAndBench(bridge) { log(it) } }
                                .onSuccess { (dump, vkpeak) ->
                                    dumpJson = dump
                                    vkpeakJson = vkpeak
                                    // The status text depends on the mode at the moment collection
                                    // finishes, not on the mode when it started.
                                    status = if (testMode) "采集完成(测试模式,仅本地查看)" else "采集完成,等待输入提交码"
                                }
                                .onFailure { e ->
                                    log("✗ 采集失败:${e.message}")
                                    status = "采集失败:${e.message}"
                                }
                            // This line runs after both the success and the failure branch, so the
                            // busy state always ends.
                            running = false
                        }
                    },
                    enabled = !running,
                    modifier = Modifier.weight(1f),
                ) { Text("采集") }
                // Both JSON strings are copied into locals, which lets the null check smart-cast
                // them to String for the submit call.
                Button(
                    onClick = {
                        scope.launch {
                            running = true
                            val dump = dumpJson
                            val vkpeak = vkpeakJson
                            // canUpload checks only dumpJson, so this branch also catches a
                            // missing vkpeak result.
                            if (dump == null || vkpeak == null) {
                                log("✗ 提交失败:尚未采集")
                                status = "提交失败"
                            } else {
                                // The code and the payload sizes are logged first. For example, a
                                // 5,000-character dump is logged as "dump 5000 字节".
                                log("提交码 $code · dump ${dump.length} 字节 · vkpeak ${vkpeak.length} 字节")
                                // 上传在后台线程执行;submit 不抛异常,失败时返回 error
                                val r = withContext(Dispatchers.IO) { client.submit(code, dump, vkpeak, null, Build.MODEL) }
                                // reportId is shown in both the log and the status. The duplicate
                                // flag only appends a marker to them.
                                if (r.ok) {
                                    val dup = if (r.duplicate) "(重复提交)" else ""
                                    log("✓ 提交成功:报告 #${r.reportId} · ${r.status}$dup")
                                    status = "✓ 提交成功:报告 #${r.reportId}$dup"
                                } else {
                                    log("✗ 提交失败:${r.error}")
                                    status = "提交失败"
                                }
                            }
                            running = false
                        }
                    },
                    enabled = canUpload,
                    modifier = Modifier.weight(1f),
                ) { Text("提交") }
            }

            Spacer(Modifier.height(12.dp))

            // 状态指示:运行中显示进度圈
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner is shown only while a collect or submit coroutine is running. A
                // driver switch does not set running.
                if (running) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                // 状态为空时显示操作提示
                Text(
                    text = if (status.isEmpty()) "输入提交码后采集,或保持测试模式仅本地查看" else status,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Spacer(Modifier.height(12.dp))
            Text("运行日志", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            // 日志区占满剩余空间
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
            ) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.padding(8.dp),
                ) {
                    // Items are keyed by position. Lines are only ever appended, so existing rows
                    // keep their index.
                    items(logs) { line ->
                        Text(line, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "⚠ 来自 Android 设备。受 CTS(兼容性测试套件)与平台策略限制,系统通过 Vulkan API 暴露的特性/扩展可能少于驱动实际支持的能力,仅供参考。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** 采集 Vulkan 能力 dump 并运行全部 vkpeak 测试项,返回 (dump JSON, vkpeak JSON)。 */
internal suspend fun runCollectAndBench(
    bridge: VkPeakNcnn,
    log: suspend (String) -> Unit,
): Pair<String, String> = withContext(Dispatchers.Default) {
    // The dump is collected before any benchmark runs. Device and driver are queried only after
    // all scenarios finish.
    log("开始采集 Vulkan 能力 (dump)…")
    val dump = bridge.CollectVulkaninfoJson()!!
    // deviceName is read only for the log line. A missing value shows as "?".
    val dev = extractString(dump, "deviceName")
    val extCount = countExtensions(dump)
    // The suffix is omitted only for -1. A count of 0 still prints "0 个扩展".
    log("✓ dump 完成:$dev" + (if (extCount >= 0) ",$extCount 个扩展" else ""))

    log("开始 vkpeak 性能测试(${SCENARIOS.size} 项)…")
    // These values are passed unchanged to Run. Copy scenarios get them scaled by 4: 20 * 4 = 80
    // and 5 * 4 = 20.
    val loop = 10
    val countMb = 20
    val cmdLoop = 5
    val results = ArrayList<Triple<String, Double, String>>(SCENARIOS.size)
    // Scenarios run one after another in list order, and each blocks this coroutine until the
    // bridge returns.
    for (s in SCENARIOS) {
        val v = if (s.copy) {
            bridge.Run_copy(countMb * 4, cmdLoop * 4, s.from, s.to)
        } else {
            bridge.Run(loop, countMb, cmdLoop, s.storage, s.arith, s.packing)
        }
        // 非正值表示不支持或被跳过
        val shown = if (v > 0.0) "%.2f %s".format(v, s.unit) else "— (不支持/跳过)"
        // A width of 13 is one more than the longest scenario name (12 characters, such as
        // int32-scalar), so the values line up in one column.
        log("  " + s.name.padEnd(13) + " " + shown)
        // The raw value is stored even when it is zero or negative, so the JSON keeps one entry
        // for every scenario in list order.
        results.add(Triple(s.name, v.toDouble(), s.unit))
    }
    log("✓ vkpeak 性能测试完成")

    val device = bridge.GetVkDevice()
    val driver = bridge.GetDriverInfo()
    dump to buildVkpeakJson(device!!, driver!!, results)
}

/**
 * The JSON is built by hand. Device, driver, name and unit are escaped with JSONObject.quote.
 * Values use Locale.US so the decimal separator is a dot, and a stored -1 becomes -1.00.
 */
private fun buildVkpeakJson(device: String, driver: String, results: List<Triple<String, Double, String>>): String =
    buildString {
        append("{\n")
        append("  \"device\": ").append(JSONObject.quote(device)).append(",\n")
        append("  \"driver\": ").append(JSONObject.quote(driver)).append(",\n")
        append("  \"results\": [\n")
        results.forEachIndexed { i, (name, value, unit) ->
            append("    { \"name\": ").append(JSONObject.quote(name)).append(", \"value\": ")
                .append(String.format(Locale.US, "%.2f", value))
                .append(", \"unit\": ").append(JSONObject.quote(unit)).append(" }")
            // The comma goes only between entries. With 3 results, commas follow indices 0 and 1
            // but not 2.
            if (i < results.size - 1) append(",")
            append("\n")
        }
        append("  ]\n}\n")
    }

/** 从 JSON 文本中取第一个 "key": "value" 的字符串值,找不到时返回 "?"。 */
private fun extractString(json: String, key: String): String =
    Regex("\"$key\"\\s*:\\s*\"([^\"]+)\"").find(json)?.groupValues?.get(1) ?: "?"

/** 统计 capabilities.device.extensions 中的扩展数,解析失败或缺失时返回 -1。 */
private fun countExtensions(dump: String): Int = try {
    // length() counts the keys of the extensions object. For example, {"a":1,"b":2} gives 2. If
    // any level is missing or is not an object, such as an array, optJSONObject returns null and
    // the elvis gives -1.
    JSONObject(dump).optJSONObject("capabilities")
        ?.optJSONObject("device")
        ?.optJSONObject("extensions")
        ?.length() ?: -1
} catch (e: Exception) {
    -1
}
