/*
 * Toggles one shared Boolean state through a pair of filter chips; the caller owns the state, and
 * writing it recomposes both chips.
 */
package com.teltalia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
private fun FieldModeChips(fieldMode: MutableState<Boolean>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Its selection is the negation of the other chip's, so exactly one of the two is
        // highlighted at any time.
        FilterChip(
            selected = !fieldMode.value,
            onClick = { fieldMode.value = false },
            label = { Text("Maison") },
        )
        FilterChip(
            selected = fieldMode.value,
            onClick = { fieldMode.value = true },
            label = { Text("Sur le terrain") },
        )
    }
}
