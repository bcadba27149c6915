/*
 * Renders the driver picker as a read-only text field anchored to an exposed dropdown that lists
 * every DRIVERS entry. The field shows the name at selectedDriver, and the caller-owned
 * driverMenuExpanded state opens and closes the menu.
 */
package us.evnodex.vkdb.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Read-only driver picker. Drivers of a type other than 0 are only selectable when Turnip is supported.
 * Picking a different driver selects it and runs [onSwitchDriver] with its type and the previous index.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.DriverDropdownBox(
    selectedDriver: MutableState<Int>,
    driverMenuExpanded: MutableState<Boolean>,
    turnipSupported: Boolean,
    scope: CoroutineScope,
    onSwitchDriver: suspend (type: Int, previous: Int) -> Unit,
) {
    // onValueChange does nothing because the shown name only changes when selectedDriver changes.
    OutlinedTextField(
        value = DRIVERS[selectedDriver.value].first,
        onValueChange = {},
        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
        readOnly = true,
        label = { Text("驱动") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = driverMenuExpanded.value) },
    )
    ExposedDropdownMenu(
        expanded = driverMenuExpanded.value,
        onDismissRequest = { driverMenuExpanded.value = false },
    ) {
        // Each entry is destructured as (name, type). For example, when turnipSupported is false,
        // an entry with type 1 is greyed out and entries with type 0 stay clickable.
        DRIVERS.forEachIndexed { idx, (name, type) ->
            DropdownMenuItem(
                text = { Text(name) },
                onClick = {
                    driverMenuExpanded.value = false
                    if (idx != selectedDriver.value) {
                        // prev is read before the update, so switching from index 0 to index 2
                        // passes prev = 0 to the callback.
                        val prev = selectedDriver.value
                        selectedDriver.value = idx
                        // The suspending callback is launched in the given scope because it cannot
                        // run inside the click handler. The selection has already changed by the
                        // time it starts.
                        scope.launch { onSwitchDriver(type, prev) }
                    }
                },
                enabled = type == 0 || turnipSupported,
            )
        }
    }
}
