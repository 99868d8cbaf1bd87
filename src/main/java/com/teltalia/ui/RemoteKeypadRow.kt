/*
 * Renders one three-key row of a numeric remote keypad, deriving each label from row and column
 * and passing presses to phoneRemoteControlsNumber with the shared digits and command state.
 */
package com.teltalia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

@Composable
internal fun RemoteKeypadRow(
    digits: MutableState<String>,
    command: State<(String, String) -> Unit>,
    row: Int,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        repeat(3) { column ->
            // The last row holds backspace, zero and confirm instead of digits.
            val key = if (row == 3) listOf("⌫", "0", "OK")[column] else "${row * 3 + column + 1}"
            RemoteNumber(key, 70.dp) { value -> phoneRemoteControlsNumber(digits, command, value) }
        }
    }
}
